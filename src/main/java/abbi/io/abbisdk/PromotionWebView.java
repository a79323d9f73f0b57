/*
 * Shows a promotion step as a full-screen WebView. The URL comes from the supplied action, or else
 * from the first "url" widget in the step's canvas. WebViews are taken from WebViewCache keyed by
 * that URL and reused across instances. When a finished page matches the action's redirect regex,
 * the host gets a CTA callback and a dismiss broadcast is sent, at most once per instance. A
 * PROMOTION_DESTROYED broadcast for this promotion hands the WebView back through the cache and
 * drops the reference.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import abbi.io.abbisdk.model.PromotionStep;

import java.lang.ref.WeakReference;
import java.util.List;

public class PromotionWebView extends RelativeLayout implements EventBroadcaster.Listener {

    public WebView webView;
    public PromotionStep promotion;
    /**
     * Set to true once the redirect has been handled; later page loads are then ignored.
     */
    public boolean loaded;
    public ElementData action;
    /**
     * The host is held weakly and checked for null before each callback.
     */
    public WeakReference<ActionHandler.CtaListener> hostRef;

    public PromotionWebView(Context context, PromotionStep promotion, PromotionConfig config, ElementData action, ActionHandler.CtaListener host) {
        super(context);
        try {

            this.promotion = promotion;
            this.loaded = false;
            this.action = action;
            this.hostRef = new WeakReference<>(host);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The explicit screen size replaces the MATCH_PARENT values given above.
            Point size = WindowViewUtils.getScreenSize();
            layoutParams.width = size.x;
            layoutParams.height = size.y;
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            setLayoutParams(layoutParams);

            // applyBackground is given the params just set, read back through getLayoutParams().
            PromotionViewBuilder.applyBackground(this, (RelativeLayout.LayoutParams) getLayoutParams(), config);

            this.setClickable(true);
            // The WebView must be attached before the load below, which checks that it exists.
            this.attachWebView(context);

            String url = getUrl();
            if (url != null) {
                if (!url.contains("http"))
                    url = "http://" + url; // default http schema

                // A cached WebView whose original URL already equals this URL is not loaded again.
                if (this.webView != null && !url.equals(this.webView.getOriginalUrl())) {
                    this.webView.loadUrl(url);
                }
            }

            EventBroadcaster.instance.register(this, "synotor.sdk.PROMOTION_DESTROYED");

        } catch (Exception e) {
            // Construction does not fail on an error; the view stays as far as it was built.
            SynoTorLog.error("Failed to create promotion");
        }
    }

    private String getUrl() {
        // An action's URI takes priority over any canvas widget.
        if (action != null ) {
            return action.uri;
        }

        // The first "url" widget found in the canvas map's iteration order wins.
        for (Screen screenData : promotion.canvas.values()) {
            List<ElementData> widgets = screenData.widgets;
            if (widgets != null) {
                for (ElementData element : widgets) {
                    if (element.type.equals("url")) {
                        return element.uri;
                    }

                }
            }
        }

        return null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void attachWebView(Context context) {
        String url = getUrl();

        // Attaches at most once, and never without a URL.
        if (this.webView != null || url == null) {
            return;
        }

        WebViewCache cache = WebViewCache.getInstance();
        WebView webView = cache.webViews.get(url);
        // On a cache miss a new WebView is created and stored under the URL; on a hit the cached
        // instance goes through detachWebView before the addView at the end of this method.
        if (webView == null) {
            webView = new WebView(context);
            cache.webViews.put(url, webView);
        } else {
            cache.detachWebView(webView);
        }

        this.webView = webView;

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The loaded flag makes the CTA and dismiss below happen at most once.
                if (PromotionWebView.this.loaded) {
                    return;
                }
                SynoTorLog.debug("did finish loading url " + url);

                if (PromotionWebView.this.action != null) {

                    String redirectRegex = PromotionWebView.this.action.redirectRegex;
                    if (redirectRegex != null && url.matches(redirectRegex)) {

                        String promotionId = PromotionWebView.this.promotion.mPromotionId;

                        if (PromotionWebView.this.hostRef != null && PromotionWebView.this.hostRef.get() != null) {
                            PromotionWebView.this.hostRef.get().onCtaTriggered(
                                    PromotionWebView.this.action.ctaId,
                                    "abbi://ok",
                                    promotionId);
                        }

                        EventBroadcaster.instance.broadcastEvent("synotor.sdk.PROMOTION_CALL_DISMISS", null);
                        PromotionWebView.this.loaded = true;
                    }
                }
            }
        };

        // enable javascript
        webView.getSettings().setJavaScriptEnabled(true);

        // enable DOMStorage
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new FullscreenVideoChromeClient());

        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(contentParams);

        this.addView(webView);
    }

    @Override
    public void onBroadcastEvent2(String broadcastId, Bundle payload) {
        if ("synotor.sdk.PROMOTION_DESTROYED".equals(broadcastId)) {
            // Only a destroy event carrying this promotion's id is acted on; events for other
            // promotions are ignored.
            if (payload != null && promotion.mPromotionId.equals(payload.getString("promotion_id"))) {
                if (this.webView != null) {
                    WebViewCache cache = WebViewCache.getInstance();
                    cache.detachWebView(this.webView);
                }

                // With the field cleared, a later attachWebView call can attach a WebView again.
                this.webView = null;
            }
        }
    }
}
