/*
 * Launches ExampleHostActivity under Robolectric with a page address served by a local HttpServer
 * that answers every path with an empty 200. It then polls the main looper for up to about ten
 * seconds until the dialog fragment appears, fails if it never does, and prints the URL its
 * WebView last loaded.
 */
package ai.meldarix.example;

import static org.robolectric.Shadows.shadowOf;

import ai.meldarix.activate.WebViewDialogFragment;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

/** Runs ExampleHostActivity under Robolectric against a page served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the page URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String pageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/welcome";
        ExampleHostActivity activity = Robolectric.buildActivity(ExampleHostActivity.class,
                new Intent().putExtra("pageUrl", pageUrl)).setup().get();

        WebViewDialogFragment dialog = null;
        for (int i = 0; i < 500 && dialog == null; i++) {
            Thread.sleep(20);
            // Robolectric's paused main looper runs posted tasks only when idled, so work posted
            // from background threads runs here.
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (WebViewDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("WebViewDialogFragment");
        }
        server.stop(0);
        if (dialog == null) {
            throw new AssertionError("no interaction was shown");
        }
        WebView webView = dialog.getDialog().findViewById(ai.meldarix.activate.R.id.nmg_meldarix_wv_popup);
        System.out.println("The dialog loaded " + shadowOf(webView).getLastLoadedUrl());
    }
}
