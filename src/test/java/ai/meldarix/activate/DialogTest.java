/*
 * Checks the interaction dialog's page lifecycle through Robolectric shadows. The WebView and
 * close button stay hidden until the WebViewClient reports the page finished; then the page shows,
 * a javascript: URL is loaded, the overlay colour is applied, and the close button appears within
 * two seconds and dismisses the dialog. A second case gives an overlay without alpha one and
 * checks that a load error dismisses the dialog.
 */
package ai.meldarix.activate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    @Test
    public void pageFinishesOnOverlayAndCloseButtonCloses() throws Exception {
        Host host = new Host();
        host.init("{'interactions':[{'guid':'promo','targets':{},'backGroundOverlayColor':'#80FF0000',"
                + "'position':'BottomCenter','bounce':true}],'paths':{'promo':'HOST/promo'}}");
        FragmentActivity activity = Host.resumedActivity();
        WebView webView = Host.show(activity, "promo");
        View close = Host.dialog(activity).getDialog().findViewById(R.id.nmg_meldarix_wv_close);
        assertEquals(host.url("promo"), Host.loadedUrl(webView));
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.GONE, close.getVisibility());

        // Calling the client directly plays the WebView's part, since a Robolectric WebView does
        // not load pages or report their end itself.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, host.url("promo"));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(Host.loadedUrl(webView).startsWith("javascript:"));
        ColorDrawable overlay = (ColorDrawable) Host.dialog(activity).getDialog().getWindow().getDecorView().getBackground();
        assertEquals(Color.parseColor("#80FF0000"), overlay.getColor());

        // This advances Robolectric's simulated clock, unlike Host.idleFor, which waits in real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        Host.waitFor(() -> Host.dialog(activity) == null);
        assertFalse(WebViewDialogFragment.isShowing());
    }

    @Test
    public void overlayWithoutAlphaGetsOneAndLoadErrorDismisses() throws Exception {
        Host host = new Host();
        host.init("{'interactions':[{'guid':'green','targets':{},'backGroundOverlayColor':'#00FF00'}],"
                + "'paths':{'green':'HOST/green'}}");
        FragmentActivity activity = Host.resumedActivity();
        WebView webView = Host.show(activity, "green");
        // The six-digit #00FF00 comes back with a 99 alpha prefixed, whereas #80FF0000 above,
        // which has its own alpha, was applied unchanged.
        assertEquals("#9900FF00", Host.dialog(activity).requireArguments().getString("interactionBackgroundColor"));

        // Null request and error still lead to dismissal, as the wait below expects.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, null, null);
        Host.waitFor(() -> Host.dialog(activity) == null);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("WebViewDialogFragment"));
    }
}
