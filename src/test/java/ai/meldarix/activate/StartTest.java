/*
 * Checks that MeldarixActivate.start on a resumed activity shows an interaction with an empty
 * displayTriggers object without any page change, loading its page and recording it as the last
 * interaction displayed.
 */
package ai.meldarix.activate;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsInteractionWithoutTriggers() throws Exception {
        Host host = new Host();
        host.init("{'interactions':[{'guid':'welcome','targets':{},'displayTriggers':{}}],'paths':{'welcome':'HOST/welcome'}}");
        FragmentActivity activity = Host.resumedActivity();

        MeldarixActivate.start(activity);

        assertEquals(host.url("welcome"), Host.loadedUrl(Host.awaitWebView(activity)));
        assertEquals("welcome", MeldarixActivate.getLastInteractionDisplayed().getGuid());
    }
}
