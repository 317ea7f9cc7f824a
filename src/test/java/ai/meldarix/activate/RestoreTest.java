/*
 * Checks that after an interaction is shown and then closed through closeWindow, constructing a
 * new InteractionDisplay on the same activity shows it again with the same page URL.
 */
package ai.meldarix.activate;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

    @Test
    public void newDisplayShowsViewModelInteractionAgain() throws Exception {
        Host host = new Host();
        host.init("{'interactions':[{'guid':'promo','targets':{}}],'paths':{'promo':'HOST/promo'}}");
        FragmentActivity activity = Host.resumedActivity();
        Host.navigate(Host.show(activity, "promo"), Host.NOTIFY + "closeWindow");
        Host.waitFor(() -> Host.dialog(activity) == null);

        // The instance is not kept; constructing it alone is what the test expects to bring the
        // dialog back.
        new InteractionDisplay(activity);

        assertEquals(host.url("promo"), Host.loadedUrl(Host.awaitWebView(activity)));
    }
}
