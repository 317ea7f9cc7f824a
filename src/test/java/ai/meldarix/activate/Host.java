package ai.meldarix.activate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.meldarix.sdk.internal.LMeldarixIntegration;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host app in tests: pages served on 127.0.0.1 (a path starting with /error answers 500),
 * the configuration handed to the core SDK stand-in, activities, and waits that run the main
 * looper until a condition holds.
 */
final class Host {
    static final String NOTIFY = "https://notify-mobile.sdk.example/";
    /**
     * Request times in milliseconds for each path. The server thread writes them while tests read,
     * hence the concurrent map and list.
     */
    final Map<String, List<Long>> hits = new ConcurrentHashMap<>();
    private final HttpServer server;

    Host() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, key -> new CopyOnWriteArrayList<>()).add(System.currentTimeMillis());
            // Paths starting with /error answer 500, which the URL check treats as unreachable. A
            // length of -1 means an empty body.
            exchange.sendResponseHeaders(path.startsWith("/error") ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    int hitCount(String path) {
        // Keys keep the leading slash of the request path. A path that was never requested counts
        // 0.
        return hits.getOrDefault("/" + path, new CopyOnWriteArrayList<>()).size();
    }

    /** Single quotes stand for double quotes and HOST/ for this server's address. */
    void init(String config) {
        LMeldarixIntegration.init(RuntimeEnvironment.getApplication(),
                config.replace('\'', '"').replace("HOST/", url("")));
    }

    static FragmentActivity resumedActivity() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    static WebViewDialogFragment dialog(FragmentActivity activity) {
        WebViewDialogFragment fragment = (WebViewDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("WebViewDialogFragment");
        // A dialog counts only while it is showing, so a dismissed fragment still in the manager
        // reads as null.
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing() ? fragment : null;
    }

    /** Shows the configured interaction with that guid and waits for its dialog's WebView. */
    static WebView show(FragmentActivity activity, String guid) {
        MeldarixActivate.showInteraction(LMeldarixIntegration.getConfiguredInteractionById(guid));
        return awaitWebView(activity);
    }

    static WebView awaitWebView(FragmentActivity activity) {
        waitFor(() -> dialog(activity) != null);
        return dialog(activity).getDialog().findViewById(R.id.nmg_meldarix_wv_popup);
    }

    /** Navigates as the page's script does: the dialog's WebViewClient decides on the URL. */
    static boolean navigate(WebView webView, String url) {
        // Every call on this proxy returns the parsed Uri, so only getUrl, which returns a Uri,
        // gives a usable value.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // True means the dialog handled the URL itself. False means the WebView would load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    static String loadedUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Runs the main looper for that long, for checks that something did not happen. */
    static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Goes through waitFor so the main looper keeps running meanwhile. The time measured is
        // wall-clock time, not Robolectric's clock.
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    static void waitFor(BooleanSupplier condition) {
        // Fails after 10 seconds of wall-clock time. Background work, such as the URL check, needs
        // real time as well as an idle looper.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before each check, so posted work can run before the condition
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
