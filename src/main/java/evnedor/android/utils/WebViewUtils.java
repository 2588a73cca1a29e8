/*
 * Runs a JavaScript string in a WebView through evaluateJavascript, and falls back to loading it
 * as a javascript: URL when that throws IllegalStateException. The OnThread variant posts the call
 * to the activity's UI thread and prints any exception instead of throwing it.
 */
package evnedor.android.utils;

import android.app.Activity;
import android.webkit.WebView;

public class WebViewUtils {

    public static void evaluateJavascriptOnThread(Activity activity, WebView webView, String script) {
        activity.runOnUiThread(() -> {
            try {
                evaluateJavascript(webView, script);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

    public static void evaluateJavascript(WebView webView, String script) {
        try {
            webView.evaluateJavascript(script, null);
        } catch (IllegalStateException e) {
            webView.loadUrl("javascript:" + script);
        }
    }
}
