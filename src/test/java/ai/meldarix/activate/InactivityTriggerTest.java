/*
 * Checks that an interaction with inactivitySeconds 2 waits for two seconds without a page change.
 * After 1.2 s on the first activity a second one is resumed, and the first page request must come
 * at least 2000 ms after that switch, so the count restarts on the new page.
 */
package ai.meldarix.activate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InactivityTriggerTest {

    @Test
    public void shownAfterInactiveSecondsAndAPageChangeRestartsThem() throws Exception {
        Host host = new Host();
        host.init("{'interactions':[{'guid':'idle','targets':{},'displayTriggers':{'inactivitySeconds':2}}],"
                + "'paths':{'idle':'HOST/idle'}}");
        FragmentActivity activity = Host.resumedActivity();
        MeldarixActivate.start(activity);
        Host.idleFor(1200);
        FragmentActivity next = Host.resumedActivity();
        long navigated = System.currentTimeMillis();

        assertEquals(host.url("idle"), Host.loadedUrl(Host.awaitWebView(next)));
        assertTrue(host.hits.get("/idle").get(0) - navigated >= 2000);
    }
}
