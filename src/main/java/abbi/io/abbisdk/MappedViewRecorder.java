/*
 * Records a sequence of tapped UI elements as walkthrough steps while a capture overlay is active,
 * optionally with screenshots. Native touches arrive through onViewTouched, which appends a step
 * and schedules a screenshot keyed by the step's 1-based position. A touch on a WebView instead
 * turns on click capture in the JS bridge, and the page then reports the element through
 * onElementClicked2, which feeds recordStep. showOverlay places a spotlight over an element, and a
 * tap inside it asks the callback to reset. flushSteps hands steps and screenshots to the
 * callback, onShow removes overlays and listeners, and onClose registers for touches again.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.jsbridge.JsBridge;
import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class MappedViewRecorder extends CaptureOverlay implements ViewMapperTouchListener.TouchInterceptor, View.OnTouchListener, WMJsBridgeInterface.ClickListener {
    public SpotlightHighlight highlight2;
    /**
     * The order of steps defines the screenshot keys: the Nth recorded step has key "N".
     */
    public final ArrayList<WalkthroughElement> steps = new ArrayList<>();
    public final HashMap<String, byte[]> screenshots;
    public WeakReference<Activity> activityRef;
    /**
     * Set to the last touched WebView and cleared by a native touch; onElementClicked2 records a
     * step only while it is set.
     */
    public WeakReference<WebView> webViewRef = null;
    /**
     * The spotlight layout and the container it was added to are both kept so that onShow can
     * detach it.
     */
    public RelativeLayout overlayLayout;
    public WeakReference<ViewGroup> containerRef;


    /**
     * After one reported web click, capture is switched off, even when no WebView is held.
     */
    @Override
    public void onElementClicked2(ElementDescriptor element) {

        if (webViewRef != null && webViewRef.get() != null) {
            CaptureTask currentStep = new CaptureTask();
            currentStep.descriptor = element;
            if (activityRef.get() != null)
                currentStep.activityName = activityRef.get().getClass().getCanonicalName();
            currentStep.currentView = ApiManager.getInstance().getCurrentView();

            recordStep(currentStep, webViewRef.get(), false);
        }
        unregisterTouchListener();
    }

    /**
     * Checks each parent before removing, so a second call finds nothing attached and does
     * nothing.
     */
    public void removeOverlays() {
        if (dimLayer != null && dimLayer.getParent() != null) {
            ((ViewGroup) dimLayer.getParent()).removeView(dimLayer);
        }
        if (container != null && overlayRoot != null && overlayRoot.getParent() != null) {
            container.removeView(overlayRoot);
        }
    }

    @Override
    public void onShow() {
        if (containerRef != null && containerRef.get() != null && overlayLayout != null) {
            containerRef.get().removeView(overlayLayout);
        }
        removeOverlays();
        unregisterTouchListener();
        ViewMapperTouchListener.getInstance().removeListener(this);
    }

    /**
     * Stops the page from reporting clicks and drops this recorder from the bridge's listeners
     * when a bridge exists.
     */
    public final void unregisterTouchListener() {
        JsBridge.INSTANCE.setCaptureClicks(false);
        WMJsBridgeInterface bridge = JsBridge.INSTANCE.bridge;
        if (bridge != null) {
            bridge.mClickListeners.remove(this);
        }
    }

    /**
     * Uses the WebView's activity if its context is one, otherwise the current activity. A step is
     * added only when both the descriptor and the activity exist, but the callback is notified
     * either way. Exceptions are logged, not thrown.
     */
    public final void recordStep(CaptureTask currentStep, WebView webView, boolean isHighlight) {
        if (currentStep == null)
            return;
        try {
            Activity activity;
            if (webView.getContext() instanceof Activity && webView.getContext() != null) {
                activity = (Activity) webView.getContext();
            } else {
                activity = AppInspector.getInstance().findCurrentActivity();
            }
            WalkthroughElement newElement;
            ElementDescriptor element = currentStep.descriptor;
            if (element != null && activity != null) {
                newElement = new WalkthroughElement(webView, activity, element, element.type != null ? element.type : "", element.label);
                steps.add(newElement);
                final AppDefinition remoteConfig = AppInspector.getInstance().remoteConfig;
                if (remoteConfig != null && !remoteConfig.screenshotMode.equals("off"))
                    screenshots.put(Integer.toString(steps.size()), ScreenUtils.takeScreenshot(element.frame));
                if (isHighlight) {
                    showOverlay(webView, element.frame);
                }
            }
            if (callback != null) {
                callback.onActionTriggered(currentStep, webView);
            }

        } catch (Exception e) {
            SynoTorLog.error("Can't handle new hybrid step: " + e.getMessage());
        }
    }

    /**
     * Builds a full-size spotlight layer over the content group, with a hole at the given bounds
     * or at the view itself when bounds is null. It unregisters web click capture first.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void showOverlay(View view, RectF bounds1) {
        unregisterTouchListener();
        Activity activity = AppInspector.getInstance().findCurrentActivity();
        if (activity == null)
            return;
        int[] location = new int[2];
        view.getLocationInWindow(location);
        highlight2 = bounds1 == null ? new SpotlightHighlight(activity, view) : new SpotlightHighlight(activity, view, bounds1);
        SpotlightDrawable overlayDrawable = new SpotlightDrawable(highlight2);
        overlayLayout = new RelativeLayout(activity);
        overlayLayout.setTag("SYNOTOR_VIEW");
        containerRef = new WeakReference<ViewGroup>(WindowViewUtils.getContentGroup());

        final RelativeLayout overlay = overlayLayout;
        Activity iAc = activityRef.get() != null ? activityRef.get() : AppInspector.getInstance().findCurrentActivity();

        View iRoot = WindowViewUtils.getFrontRootView();
        boolean isActionBarActivity = ScreenUtils.isActionBarActivity(iAc);
        ViewGroup root = (containerRef != null && containerRef.get() != null) ? containerRef.get() : WindowViewUtils.getContentGroup();
        if (root == null) {
            root = (ViewGroup) iRoot;
        }
        Point viewSize = WindowViewUtils.getUsableViewSize(root);
        // Only activities with an action bar shift the overlay down by the status bar offset;
        // other activities use 0.
        int offset = isActionBarActivity ? WindowViewUtils.getStatusBarTopOffset(iAc) : 0;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewSize.x, viewSize.y);

        if (root instanceof FrameLayout && android.os.Build.VERSION.SDK_INT <= 23) {
            // A FrameLayout root on API 23 and below gets the top offset added to the height instead of a top margin.
            layoutParams = new RelativeLayout.LayoutParams(viewSize.x, viewSize.y + offset);
        } else {
            layoutParams.topMargin = offset;
        }
        overlay.setLayoutParams(layoutParams);
        WindowViewUtils.setViewBackground(overlayLayout, overlayDrawable);
        overlayLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean intercepted = false;
                if (highlight2 != null) {
                    // A tap inside the spotlight removes the overlay, tells the callback to reset
                    // and marks the event so the touch listener skips it. Returning false then
                    // lets the tap reach the view beneath.
                    if (highlight2.bounds.contains(event.getX(), event.getY())) {
                        if (containerRef != null && containerRef.get() != null) {
                            containerRef.get().removeView(overlayLayout);
                        }
                        if (callback != null) {
                            callback.onReset();
                        }
                        ViewMapperTouchListener.getInstance().markIgnored(event);
                        intercepted = true;
                    }
                }
                // Touches outside the highlighted bounds are consumed by the overlay.
                return !intercepted;
            }
        });
        // containerRef was just assigned, but its content group may be null, in which case nothing
        // is added.
        if (containerRef.get() != null)
            containerRef.get().addView(overlayLayout);
    }

    /**
     * Captures whichever activity is current at construction; the reference may hold null, and
     * later code falls back to the current activity.
     */
    public MappedViewRecorder(OverlayCallback callback) {
        super(callback);
        Activity currentActivity = AppInspector.getInstance().findCurrentActivity();
        activityRef = new WeakReference<>(currentActivity);
        screenshots = new HashMap<>();
    }

    /**
     * Callers should stop recording before this point, because the same lists are handed over
     * without copying here.
     */
    @Override
    public void flushSteps() {
        removeOverlays();
        if (callback != null)
            callback.onElementsReady(steps, screenshots);
    }

    @Override
    public void onHighlightTapped(int x, int y, View view) {
        captureElement(view, true);
    }

    /**
     * A WebView step is recorded and highlighted from its descriptor. Any other view is captured
     * as a step and then highlighted by its own bounds.
     */
    @Override
    public void onElementAction(View view, CaptureTask currentStep, int x, int y, boolean shouldHandleTouch) {
        if (view instanceof WebView) {
            recordStep(currentStep, (WebView) view, true);
        } else {
            SynoTorLog.warn("onMappedViewTouch() current activity returned null.");
            captureElement(view, true);
            showOverlay(view, null);
        }
    }

    /**
     * Touch interception resumes only here, after onShow removed this listener.
     */
    @Override
    public void onClose() {
        ViewMapperTouchListener.getInstance().addListener(this);
    }

    /**
     * With shouldPerformAction true, this appends a step and a screenshot. With false, it only
     * notifies the callback, always with a null task.
     */
    public final void captureElement(View view, boolean shouldPerformAction) {
        Activity activity;
        if (activityRef.get() != null) {
            activity = activityRef.get();
        } else {
            activity = AppInspector.getInstance().findCurrentActivity();
        }
        if (activity == null)
            return;

        try {
            if (shouldPerformAction) {
                final WalkthroughElement element = new WalkthroughElement(view, activity);
                steps.add(element);
                final AppDefinition remoteConfig = AppInspector.getInstance().remoteConfig;
                if (remoteConfig != null && !remoteConfig.screenshotMode.equals("off"))
                    screenshots.put(Integer.toString(steps.size()), ScreenUtils.takeScreenshot(WindowViewUtils.getScreenBounds(view)));
            }
            if (callback != null) {
                callback.onActionTriggered(null, view);
            }
        } catch (Exception e) {
            SynoTorLog.error("handleCaptureElement#onMappedViewTouch() json exception while trying to parse ViewToJson. error: %s", e.getMessage());
        }
    }

    /**
     * A view whose touch tag is positive and either equals 2 or sits in a small root window is
     * highlighted instead of recorded, and the touch is consumed. Every other path returns false,
     * so the touch still reaches the app.
     */
    @Override
    public boolean onViewTouched(final View view, final int x, final int y, final boolean shouldHandleTouch) {
        if (view.getTag(touchTagKey) != null && (int) view.getTag(touchTagKey) > 0 && (((int) view.getTag(touchTagKey)) == 2 || WindowViewUtils.isSmallView(view.getRootView()))) {
            showHighlight(x, y, view, true);
            return true;
        }
        Activity activity = AppInspector.getInstance().findCurrentActivity();
        if (activity == null) {
            SynoTorLog.warn("onMappedViewTouch() current activity returned null.");
            return false;
        }
        // For a WebView, no step is added here. Clicks inside the page arrive later through the
        // bridge.
        if (view instanceof WebView) {
            webViewRef = new WeakReference<WebView>((WebView) view);
            WMJsBridgeInterface bridge = JsBridge.INSTANCE.bridge;
            if (bridge != null && !bridge.mClickListeners.contains(this)) {
                bridge.mClickListeners.add(this);
            }
            JsBridge.INSTANCE.setCaptureClicks(true);
            return false;
        } else {
            webViewRef = null;
        }
        try {
            this.steps.add(new WalkthroughElement(view, activity));
            RectF bounds = WindowViewUtils.getScreenBounds(view);
            // The key and bounds are fixed now, so the delayed screenshot matches this step even
            // if more steps are added before it runs.
            final String key = Integer.toString(this.steps.size());
            final AppDefinition remoteConfig = AppInspector.getInstance().remoteConfig;
            if (remoteConfig != null && !remoteConfig.screenshotMode.equals("off")) {
                // The screenshot is posted to the main looper and runs after the current touch
                // handling finishes.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MappedViewRecorder.this.screenshots.put(key, ScreenUtils.takeScreenshot(bounds));
                        } catch (Exception err) {
                            SynoTorLog.error("failed to take a screenshot " + err.getMessage());
                        }
                    }
                });
            }
            // The step is already added above, so this only notifies the callback.
            captureElement(view, false);
        } catch (Exception err) {
            SynoTorLog.error("message: " + err.getMessage());
        }
        return false;
    }

    /**
     * Never consumes touches that reach it directly.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
