/*
 * Checks that a pageCount 2 interaction is not requested while only the first page has been
 * resumed, even after 1.5 s of running the looper, and that it is loaded once a second activity
 * resumes.
 */
package ai.meldarix.activate;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageCountTriggerTest {

    @Test
    public void shownOnSecondPageAndNotBefore() throws Exception {
        Host host = new Host();
        host.init("{'interactions':[{'guid':'page2','targets':{},'displayTriggers':{'pageCount':2}}],"
                + "'paths':{'page2':'HOST/page2'}}");
        FragmentActivity first = Host.resumedActivity();
        MeldarixActivate.start(first);

        Host.idleFor(1500);
        assertEquals(0, host.hitCount("page2"));

        FragmentActivity second = Host.resumedActivity();
        assertEquals(host.url("page2"), Host.loadedUrl(Host.awaitWebView(second)));
    }
}
