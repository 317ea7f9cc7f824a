/*
 * Checks selection against audience, channel and device targets. With device phone, referrer ads
 * and configured audience vip, each of gold, email and tablet fails one target and is never
 * requested. qa matches all three but is marked isTest, and the test expects it shown once a
 * re-init lists it under liveQA.
 */
package ai.meldarix.activate;

import static org.junit.Assert.assertEquals;

import ai.meldarix.sdk.api.MeldarixClient;
import ai.meldarix.sdk.api.models.enums.MeldarixAiFeature;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SelectionRulesTest {

    @Test
    public void eachTargetExcludesAndTestInteractionNeedsLiveQA() throws Exception {
        Host host = new Host();
        MeldarixClient.setCustomAiFeature(MeldarixAiFeature.DEVICE.toString(), "phone");
        // The channels targets are matched here against this REFERRER value, so email fails and
        // ads passes.
        MeldarixClient.setCustomAiFeature(MeldarixAiFeature.REFERRER.toString(), "ads");
        String interactions = "'audiences':['vip'],'interactions':["
                + "{'guid':'gold','targets':{'audiences':['gold']},'displayTriggers':{}},"
                + "{'guid':'email','targets':{'channels':['email']},'displayTriggers':{}},"
                + "{'guid':'tablet','targets':{'devices':['tablet']},'displayTriggers':{}},"
                + "{'guid':'qa','isTest':true,'targets':{'audiences':['vip'],'channels':['ads'],'devices':['phone']},"
                + "'displayTriggers':{}}],"
                + "'paths':{'gold':'HOST/gold','email':'HOST/email','tablet':'HOST/tablet','qa':'HOST/qa'}";
        host.init("{" + interactions + "}");
        FragmentActivity activity = Host.resumedActivity();

        MeldarixActivate.start(activity);
        host.init("{'liveQA':['qa']," + interactions + "}");

        assertEquals(host.url("qa"), Host.loadedUrl(Host.awaitWebView(activity)));
        // Only /qa was ever requested, so no excluded page was even checked for reachability.
        assertEquals(Collections.singleton("/qa"), host.hits.keySet());
    }
}
