/*
 * Checks a timeDelay trigger with scope p and value 2. After 1.2 s on the first page a second
 * activity resumes, and the page must be requested at least 2000 ms after that change, so the
 * delay starts over on the new page instead of counting from start.
 */
package ai.meldarix.activate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeDelayTriggerTest {

    @Test
    public void pageScopedDelayRestartsOnPageChange() throws Exception {
        Host host = new Host();
        host.init("{'interactions':[{'guid':'delay','targets':{},"
                + "'displayTriggers':{'timeDelay':{'scope':'p','value':2}}}],'paths':{'delay':'HOST/delay'}}");
        FragmentActivity first = Host.resumedActivity();
        MeldarixActivate.start(first);

        Host.idleFor(1200);
        long pageChange = System.currentTimeMillis();
        FragmentActivity second = Host.resumedActivity();

        assertEquals(host.url("delay"), Host.loadedUrl(Host.awaitWebView(second)));
        assertTrue(host.hits.get("/delay").get(0) - pageChange >= 2000);
    }
}
