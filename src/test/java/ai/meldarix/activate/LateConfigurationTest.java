/*
 * Checks that a configuration passed to init after start is still acted on. It also checks that a
 * later page rechecks interactions marked isIndependentElection against the current device
 * feature: the first page shows the phone interaction, and once the feature becomes tablet the
 * next resumed activity shows the tablet one.
 */
package ai.meldarix.activate;

import static org.junit.Assert.assertEquals;

import ai.meldarix.sdk.api.MeldarixClient;
import ai.meldarix.sdk.api.models.enums.MeldarixAiFeature;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LateConfigurationTest {

    @Test
    public void laterConfigurationIsShownAndPageCountRechecksIndependentOnes() throws Exception {
        Host host = new Host();
        host.init("{}");
        MeldarixClient.setCustomAiFeature(MeldarixAiFeature.DEVICE.toString(), "phone");
        FragmentActivity first = Host.resumedActivity();
        MeldarixActivate.start(first);

        host.init("{'interactions':["
                + "{'guid':'phone','isIndependentElection':true,'targets':{'devices':['phone']},'displayTriggers':{}},"
                + "{'guid':'tablet','isIndependentElection':true,'targets':{'devices':['tablet']},'displayTriggers':{}}],"
                + "'paths':{'phone':'HOST/phone','tablet':'HOST/tablet'}}");
        assertEquals(host.url("phone"), Host.loadedUrl(Host.awaitWebView(first)));
        // Waits until no thread named MeldarixInteractionsThread is alive, so that thread's work
        // for the first page is over before the device feature changes.
        Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("MeldarixInteractionsThread")));

        Host.dialog(first).dismiss();
        MeldarixClient.setCustomAiFeature(MeldarixAiFeature.DEVICE.toString(), "tablet");
        FragmentActivity second = Host.resumedActivity();
        assertEquals(host.url("tablet"), Host.loadedUrl(Host.awaitWebView(second)));
    }
}
