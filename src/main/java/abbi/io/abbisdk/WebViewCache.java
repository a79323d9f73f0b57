/*
 * Keeps WebViews by key in one shared instance, created on the first getInstance call, and removes
 * a WebView from its parent on the main thread.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.HashMap;

public class WebViewCache {
    public HashMap<String, WebView> webViews = new HashMap<>();

    public static WebViewCache INSTANCE;


    public static WebViewCache getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new WebViewCache();
        }
        return INSTANCE;
    }


    public void detachWebView(WebView webView) {
        if (webView.getParent() != null) {
            // Posts only when the view has a parent now; WebViewDetacher checks again when it
            // runs.
            new Handler(Looper.getMainLooper()).post(new WebViewDetacher(webView));
        }
    }

}
