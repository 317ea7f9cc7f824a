package ai.meldarix.activate;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks on a background thread whether a URL answers over HTTP. A success or redirect status is
 * reachable; an error status, a bad or null URL, or a failure is not.
 */
class UrlValidator {

    interface ValidationCallback {
        void onValidationComplete(boolean isReachable);
    }

    public void validate(String url, ValidationCallback callback) {
        // The callback runs on this new thread, not on the caller's.
        new Thread(() -> callback.onValidationComplete(isReachable(url))).start();
    }

    private boolean isReachable(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so a 3xx status counts as reachable without its target
            // being checked.
            connection.setInstanceFollowRedirects(false);
            // With 5 seconds to connect and 5 to read, a check that gets no answer ends after
            // about 10 seconds.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int status = connection.getResponseCode();
            return status >= 200 && status < 400;
        } catch (Exception e) {
            Log.d("ai.meldarix.interactions", "URL check failed for " + url + ": " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
