/*
 * Drives the actions a dialog's page triggers by navigating to addresses under Host.NOTIFY. It
 * checks that the WebViewClient consumes them, what each starts or copies, which records reach the
 * listener, and that the dialog closes after each one.
 */
package ai.meldarix.activate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.meldarix.activate.models.ClientInteractionRecord;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InPageActionsTest {
    private final List<ClientInteractionRecord> records = new ArrayList<>();
    private Host host;
    private FragmentActivity activity;

    @Before
    public void showHost() throws Exception {
        host = new Host();
        host.init("{'interactions':[{'guid':'promo','targets':{}}],'paths':{'promo':'HOST/promo'}}");
        activity = Host.resumedActivity();
        MeldarixActivate.setMeldarixInteractionsListener((interaction, record) -> records.add(record));
    }

    private WebView show() {
        return Host.show(activity, "promo");
    }

    private void assertClosed() {
        Host.waitFor(() -> Host.dialog(activity) == null);
    }

    @Test
    public void couponCodeIsCopiedAndReported() {
        // True means the client consumed the URL instead of letting the WebView load it; the
        // couponCode query value is what lands on the clipboard.
        assertTrue(Host.navigate(show(), Host.NOTIFY + "coupon-code?couponCode=SAVE10"));

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SAVE10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(RecordType.COPY_TO_CLIPBOARD, records.get(0).getType());
        assertEquals(Collections.singletonMap("couponCode", "SAVE10"), records.get(0).getValues());
        assertClosed();
    }

    @Test
    public void buttonTargetsOpenTheirApps() {
        assertTrue(Host.navigate(show(), Host.NOTIFY + "button-click?text=Shop&external=1&target=https%3A%2F%2Fshop.example%2Fsale"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.example/sale", view.getDataString());
        assertClosed();

        // A tel: target opens the dialer through ACTION_DIAL rather than placing a call.
        assertTrue(Host.navigate(show(), Host.NOTIFY + "button-click?text=Call&external=0&target=tel%3A123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertClosed();

        // A mailto: target is wrapped: the started intent is a chooser whose EXTRA_INTENT is the
        // ACTION_SENDTO mail intent.
        assertTrue(Host.navigate(show(), Host.NOTIFY + "button-click?text=Mail&external=0&target=mailto%3Aa%40b.example"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:a@b.example", mail.getDataString());
        // There is one record per button press, so three after three buttons, and the last is a
        // BUTTON_PRESS.
        assertEquals(3, records.size());
        assertEquals(RecordType.BUTTON_PRESS, records.get(2).getType());
        assertClosed();
    }

    @Test
    public void urlBranchesInOrder() {
        WebView webView = show();
        // An ordinary address returns false, so the WebView loads it itself and the dialog stays
        // open.
        assertFalse(Host.navigate(webView, "https://shop.example/page"));
        assertTrue(Host.navigate(webView, Host.NOTIFY + "pageLoaded"));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertNotNull(Host.dialog(activity));

        // form closes the dialog yet reports nothing. The button-click below, with a target and no
        // external flag, is recorded as FORM_SUBMIT and starts no activity.
        assertTrue(Host.navigate(webView, Host.NOTIFY + "form"));
        assertClosed();
        assertTrue(records.isEmpty());

        assertTrue(Host.navigate(show(), Host.NOTIFY + "button-click?text=Join&target=https%3A%2F%2Fshop.example%2Fform"));
        assertEquals(RecordType.FORM_SUBMIT, records.get(0).getType());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertClosed();

        // closeWindow closes without a record, leaving the single FORM_SUBMIT record.
        assertTrue(Host.navigate(show(), Host.NOTIFY + "closeWindow"));
        assertClosed();
        assertEquals(1, records.size());
    }
}
