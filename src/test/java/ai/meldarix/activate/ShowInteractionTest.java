/*
 * Checks MeldarixActivate.showInteraction directly. A reachable page loads in a dialog with the
 * default #CC000000 overlay and becomes the last interaction displayed. A page answering 500, or a
 * port with no listener, is accepted but shows nothing and leaves the last displayed interaction
 * as it was. The call returns false while interactions are disallowed or the activity is paused.
 */
package ai.meldarix.activate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ai.meldarix.sdk.api.models.Interaction;
import ai.meldarix.sdk.internal.LMeldarixIntegration;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ShowInteractionTest {

    @Test
    public void reachablePageIsShownWithDefaultOverlay() throws Exception {
        Host host = new Host();
        host.init("{'interactions':[{'guid':'offer','targets':{}}],'paths':{'offer':'HOST/offer'}}");
        FragmentActivity activity = Host.resumedActivity();

        assertTrue(MeldarixActivate.showInteraction(LMeldarixIntegration.getConfiguredInteractionById("offer")));

        assertEquals(host.url("offer"), Host.loadedUrl(Host.awaitWebView(activity)));
        assertEquals("#CC000000", Host.dialog(activity).requireArguments().getString("interactionBackgroundColor"));
        assertEquals("offer", MeldarixActivate.getLastInteractionDisplayed().getGuid());
    }

    @Test
    public void unreachablePageOrNoWayToShowShowsNothing() throws Exception {
        Host host = new Host();
        int closedPort;
        // Binding port 0 and then closing the socket yields a port with nothing listening, so
        // connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        host.init("{'interactions':[{'guid':'failing','targets':{}},{'guid':'closed','targets':{}}],"
                + "'paths':{'failing':'HOST/error','closed':'http://127.0.0.1:" + closedPort + "/closed'}}");
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        // This is captured first, so the identity check below proves that neither failing page
        // replaced it.
        Interaction lastShown = MeldarixActivate.getLastInteractionDisplayed();

        assertTrue(MeldarixActivate.showInteraction(LMeldarixIntegration.getConfiguredInteractionById("failing")));
        assertTrue(MeldarixActivate.showInteraction(LMeldarixIntegration.getConfiguredInteractionById("closed")));
        // The 500 page is requested exactly once; the extra 300 ms of looper time gives a late
        // dialog a chance to appear before the test asserts none did.
        Host.waitFor(() -> host.hitCount("error") == 1);
        Host.idleFor(300);
        assertNull(Host.dialog(controller.get()));
        assertSame(lastShown, MeldarixActivate.getLastInteractionDisplayed());

        MeldarixActivate.allowInteractions(false);
        assertFalse(MeldarixActivate.showInteraction(LMeldarixIntegration.getConfiguredInteractionById("failing")));
        MeldarixActivate.allowInteractions(true);
        controller.pause();
        assertFalse(MeldarixActivate.showInteraction(LMeldarixIntegration.getConfiguredInteractionById("failing")));
        // There is still one request, because both refused calls returned without requesting the
        // page again.
        assertEquals(1, host.hitCount("error"));
    }
}
