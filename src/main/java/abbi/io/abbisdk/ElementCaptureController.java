/*
 * Turns a tap on an app view into an element description and passes it to the overlay callback
 * inherited from CaptureOverlay. register and unregister add and remove this object on the shared
 * ViewMapperTouchListener, and onDestroy unregisters. A touch either captures straight away or
 * first shows a highlight, and a tap on that highlight captures. For a WebView, the element at the
 * touch point is looked up through JsBridge with a ViewMapperListener that wraps the mapping
 * callback; any other view is described at once with ViewMapper.buildViewInfo.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import abbi.io.abbisdk.jsbridge.JsBridge;

public class ElementCaptureController extends CaptureOverlay implements ViewMapperTouchListener.TouchInterceptor {

    public ElementCaptureController(OverlayCallback callback) {
        super(callback);
    }

    /**
     * The mapping callback forwards a found descriptor to onActionTriggered and a failure to
     * onFinished. onReset is called as soon as the lookup has been started, so for a WebView it
     * does not wait for the bridge to answer. Any exception is only logged.
     */
    public final void captureElement(final int x, final int y, final View view){
        try {
            final ViewMapper.ViewMapperCallback mappingCallback = new ViewMapper.ViewMapperCallback() {
                @Override
                public void onFound(CaptureTask elementDescriptor) {
                    // A null descriptor is dropped without calling onFinished; only onFailed calls
                    // that.
                    if(elementDescriptor == null){
                        return;
                    }

                    try {
                        if (callback != null) {
                            callback.onActionTriggered(elementDescriptor, view);
                        }

                    } catch (Exception e) {
                        SynoTorLog.error(e.toString());
                    }
                }

                @Override
                public void onFailed() {
                    if (callback != null) {
                        callback.onFinished();
                    }
                }
            };

            if (view instanceof WebView) {
                final WebView webView = (WebView) view;
                final Activity activity = AppInspector.getInstance().findCurrentActivity();
                // The current activity is passed to the listener together with the mapping
                // callback, which the listener calls with the result.
                JsBridge.INSTANCE.findElementAtTouch(x, y, new ViewMapperListener(activity, mappingCallback));
            } else {
                mappingCallback.onFound(ViewMapper.buildViewInfo(view, true));
            }
            if (callback != null) {
                callback.onReset();
            }

        } catch (Exception e) {
            SynoTorLog.error("Exception while trying to create element description. error: %s", e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        unregister();
    }

    @Override
    public void onHighlightTapped(int x, int y, View view) {
        captureElement(x, y, view);
    }

    @Override
    public void register() {
        ViewMapperTouchListener.getInstance().addListener(this);
    }

    @Override
    public void unregister() {
        ViewMapperTouchListener.getInstance().removeListener(this);
    }

    @Override
    public boolean onViewTouched(View view, int x, int y, boolean isWebView) {
        try {
            // Captures at once when the touch tag is missing or not positive, or when it is not 2
            // and the root view is not small. Otherwise a highlight is shown. Example: tag 2 shows
            // a highlight; tag 1 on a small root shows a highlight; tag 1 on a larger root
            // captures.
            if (view.getTag(touchTagKey) == null || ((Integer) view.getTag(touchTagKey)) <= 0 || ((Integer) view.getTag(touchTagKey) != 2 && !WindowViewUtils.isSmallView(view.getRootView()))) {
                captureElement(x, y, view);
            } else {
                showHighlight(x, y, view, false);
            }
        } catch (Exception e) {
            SynoTorLog.error("handleCaptureElement#onMappedViewTouch() exception while trying to create element. error: %s", e.getMessage());
        }
        // Returns true even when capture throws, so every touch that reaches this listener counts
        // as handled.
        return true;
    }

    @Override
    public void onElementAction(View view, CaptureTask element, int x, int y, boolean isWebView) {
        // Do nothing
    }
}
