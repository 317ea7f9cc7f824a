// Stand-in for the core SDK (not served by any registry): only what the module calls.
package ai.meldarix.sdk.api;

import ai.meldarix.sdk.api.models.MeldarixListener;
import ai.meldarix.sdk.api.models.enums.MeldarixAiFeature;

import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK's public client: the user's features, their listeners and event tracking. */
public class MeldarixClient {
    private static final Map<String, Object> features = new ConcurrentHashMap<>();
    private static final List<MeldarixListener> listeners = new CopyOnWriteArrayList<>();

    public static void setCustomAiFeature(String key, Object value) {
        features.put(key, value);
        for (MeldarixListener listener : listeners) {
            listener.featureUpdated(key, value);
        }
    }

    public static boolean isAiFeatureExist(MeldarixAiFeature feature) {
        return features.containsKey(feature.toString());
    }

    public static Object getAiFeatureValue(MeldarixAiFeature feature, Class<?> type) {
        Object value = features.get(feature.toString());
        return type.isInstance(value) ? value : null;
    }

    public static void registerMeldarixListener(MeldarixListener listener) {
        listeners.add(listener);
    }

    /** Stands in for an event report to the server. */
    public static void track(String event) {
        Log.d("Meldarix", "track " + event);
    }
}
