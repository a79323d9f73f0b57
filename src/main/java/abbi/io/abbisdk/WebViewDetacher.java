/*
 * Removes the given WebView from its parent when run, and does nothing if it has no parent by
 * then.
 */
package abbi.io.abbisdk;

import android.view.ViewGroup;
import android.webkit.WebView;

public class WebViewDetacher implements Runnable {
    public final WebView webView;

    public WebViewDetacher(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void run() {
        // The parent must be a ViewGroup for the cast.
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
    }
}
