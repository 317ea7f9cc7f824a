// Stand-in for the core SDK (not served by any registry): only what the module calls.
package ai.meldarix.sdk.internal.general;

import android.util.Log;

import java.util.concurrent.Callable;

/** Runs SDK work so that a failure is logged instead of reaching the host app. */
public class LibrarySafeExecutorMeldarix {
    public static <T> T execute(Callable<T> task) {
        try {
            return task.call();
        } catch (Exception e) {
            Log.e("Meldarix", "Task failed: " + e.getMessage(), e);
            return null;
        }
    }
}
