/*
 * Empties the cache's WebView map and tears down each WebView in turn. Each one is detached from
 * its parent, loads a blank page, is paused, loses its child views and drawing cache, and is then
 * destroyed.
 */
package abbi.io.abbisdk;

import android.webkit.WebView;

import java.util.Iterator;

public class WebViewDestroyer implements Runnable {
    public final WebViewCache cache;

    public WebViewDestroyer(WebViewCache cache) {
        this.cache = cache;
    }

    @Override
    public void run() {
        try {
            Iterator<String> it = cache.webViews.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                WebView webView = cache.webViews.get(key);
                // remove through the iterator so the loop can continue
                it.remove();
                // An exception from one WebView is logged and the loop moves on to the next; a
                // failure in the iteration itself ends the run.
                if (webView != null) {
                    try {
                        cache.detachWebView(webView);
                        webView.loadUrl("about:blank");
                        webView.onPause();
                        webView.removeAllViews();
                        webView.destroyDrawingCache();
                        webView.destroy();
                    } catch (Exception e) {
                        SynoTorLog.error(e.getMessage());
                    }
                }
            }
        } catch (Throwable e2) {
            SynoTorLog.error("failed to destroy webView " + e2.getMessage());
        }
    }
}
