/*
 * A full-screen overlay for pointing at an on-screen element. A touch moves the bubble cursor and
 * calls probeAt, which works on a background worker. probeAt collects the views under the raw
 * touch point in the current activity's decor view, filters them, and takes the last one left. A
 * WebView hit is passed to JsBridge with a point relative to the WebView; any other view is
 * highlighted directly through showHighlight. probeState holds the chosen view, depth, pinned
 * depth and capture info, and probing, highlighting, reset and getResult all share it, while
 * adding and removing the highlight is posted to the main looper.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import abbi.io.abbisdk.jsbridge.JsBridge;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PreciseCaptureView extends RelativeLayout implements DraggableBubbleView.TapListener, View.OnTouchListener, ElementCaptureWalker.CaptureListener {
    public BackgroundWorker logger;
    public CaptureListener listener;
    public DraggableBubbleView cursor;
    /**
     * Shared probe state: probeAt fills it, showHighlight reads its depths, reset clears it and
     * getResult completes it.
     */
    public ElementCaptureWalker probeState;
    /**
     * Created lazily on the main thread and set back to null when removed, so null means no
     * highlight is attached.
     */
    public HighlightView highlight;

    /**
     * The rectangle comes from the view's window location and size while the view is alive, and
     * from rect otherwise. The highlight is redrawn only when something changed, but the capture
     * level is reported to the listener on every call that gets past the null check.
     */
    public void showHighlight(final WeakReference<View> view, final RectF rect, final boolean popUp) {
        if (view.get() == null && rect == null) {
            return;
        }
        RectF rectF = rect;
        if (view.get() != null) {
            int[] coordinates = ViewHelper2.windowLocation(view.get());
            int left = coordinates[0];
            int top = coordinates[1];
            rectF = new RectF(left, top, left + view.get().getWidth(), top + view.get().getHeight());
        }
        String highlightColorString = ThemeConstants.highlightColor;
        if (!popUp) {
            // Without a popup, "#RRGGBB" becomes "#7DRRGGBB", which Color.parseColor reads as the
            // same color with alpha 0x7D, so the border is semi-transparent.
            highlightColorString = highlightColorString.replace("#", "#7D");
        }
        final int color = Color.parseColor(highlightColorString);
        // If this RectF has a different size, position or color, update it
        if (highlight == null || (highlight.getRect() != null && rectF != null && !highlight.getRect().equals(rectF)) || color != highlight.getColor()) {
            final RectF finalRectF = rectF;
            // Callers such as probeAt run on the worker thread, so view changes are posted to the
            // main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (highlight == null) {
                            highlight = new HighlightView(getContext(), 10);
                        }
                        if (finalRectF != null) {
                            highlight.setBorderColor(color);
                            highlight.setRect(finalRectF);
                            // The parent check stops a second addView of the same highlight when
                            // it is only being moved or recolored.
                            if (highlight.getParent() == null) addView(highlight);
                        }
                    } catch (Exception e) {
                        SynoTorLog.error(e.getMessage());
                    }
                }
            });
        }
        ((PreciseCaptureController) listener).setPreciseCaptureLevel(probeState.depth, !(probeState.pinnedDepth != -1 && probeState.depth >= probeState.pinnedDepth));
    }

    /**
     * Centers the cursor and puts the walker back to the state probeAt starts from: depth 0 and
     * pinnedDepth -1, meaning nothing is pinned.
     */
    public void reset() {
        cursor.setX((getWidth() - cursor.getWidth()) / 2f);
        cursor.setY((getHeight() - cursor.getHeight()) / 2f);
        removeHighlight();
        probeState.viewRef = null;
        probeState.currentCapture = null;
        probeState.depth = 0;
        probeState.pinnedDepth = -1;
        probeState.elementHistory.clear();
    }

    /**
     * Returns null when no live view was probed. A WebView counts only once currentCapture has
     * been set by the JS bridge result. For other views, the view picked by findViewAtDepth(false)
     * gets freshly built view info. A failure to build that info is logged and ends in null.
     */
    public ElementCaptureWalker getResult() {
        if (probeState == null || probeState.viewRef == null || probeState.viewRef.get() == null) {
            return null;
        }
        if (!(probeState.viewRef.get() instanceof WebView) || probeState.currentCapture != null) {
            View captureView = probeState.findViewAtDepth(false);
            if (captureView != null) {
                if (!(captureView instanceof WebView)) {
                    try {
                        probeState.currentCapture = ViewMapper.buildViewInfo(captureView, true);
                        return probeState;
                    } catch (Exception e) { SynoTorLog.error(e.toString()); }
                } else { return probeState; }
            }
        }
        return null;
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hiding the overlay also drops the highlight, so none is left over the app.
        if (visibility != View.VISIBLE) {
            removeHighlight();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only ACTION_DOWN probes. For example, a touch at (500, 800) with a 100 px wide cursor
        // puts its left edge at 450, centering it on the point. Returning true consumes every
        // event.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int)motionEvent.getRawX();
            int y = (int)motionEvent.getRawY();
            cursor.setX(x - cursor.getWidth() / 2);
            cursor.setY(y - cursor.getHeight() / 2);
            probeAt(x, y, true);
        }
        return true;
    }

    public interface CaptureListener extends PreciseCaptureController {
    }

    /**
     * The cursor and walker get this view as their callback before listener is assigned, so
     * neither should call back into listener during construction.
     */
    public PreciseCaptureView(Context appContext, CaptureListener callback) {
        super(appContext);
        setClickable(true);
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        cursor = new DraggableBubbleView(appContext, this);
        probeState = new ElementCaptureWalker(this);
        addView(cursor);
        this.setOnTouchListener(this);
        listener = callback;
        logger = new BackgroundWorker("PreciseCapture", true);
    }

    /**
     * The first check avoids posting when nothing is attached. The posted code checks again
     * because another post may have removed the highlight first. Setting highlight to null makes
     * the next showHighlight build a new one.
     */
    public void removeHighlight() {
        if (highlight == null || highlight.getParent() == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (highlight != null && highlight.getParent() != null) {
                        ((ViewGroup) highlight.getParent()).removeView(highlight);
                        highlight = null;
                    }
                }
                catch (Exception e) { SynoTorLog.error(e.getMessage()); }
            }
        });
    }

    /**
     * Runs on the worker thread. Finds the view under raw screen point (x, y), resets the walker
     * for it, and either asks JsBridge for the web element or highlights the view. notify controls
     * whether the listener gets the level-0 update, and it is also passed through as the popUp
     * flag.
     */
    public void probeAt(final int x, final int y, final boolean notify) {
        logger.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                // With no current activity there is nothing to probe, and the previous walker
                // state stays as it is.
                Activity activity = AppInspector.getInstance().findCurrentActivity();
                if (activity == null) {
                    return;
                }

                View decorView = WindowViewUtils.getDecorRootView(activity);
                View viewAtPoint = null;

                if (decorView != null) {
                    WeakReference<ViewGroup> ref = new WeakReference<>((ViewGroup) decorView);
                    final ArrayList<WeakReference<View>> views = ViewHelper.findViewsAtPoint(ref, x, y);

                    // Find the smallest view containing the x and y coordinates
                    if (views.size() > 1) {
                        // Picks the entry whose visible rectangle holds the point and has the
                        // smallest area. For example, a 1000x2000 container and a 200x100 button
                        // give the button. On equal areas the earlier index wins.
                        int minimum = -1;
                        Rect minimumRect = null;
                        for (int i = 0; i < views.size(); i++) {
                            View view = views.get(i).get();
                            if (view != null) {
                                Rect smallRect = new Rect();
                                view.getGlobalVisibleRect(smallRect);
                                if (smallRect.contains(x, y)) {
                                    if (minimumRect == null || (smallRect.width() * smallRect.height()) < (minimumRect.width() * minimumRect.height())) {
                                        minimum = i;
                                        minimumRect = smallRect;
                                    }
                                }
                            }
                        }
                        // Remove the views after the smallest one that are not both clickable and focusable,
                        // unless they hold a child under the point and are not registered views
                        if (minimum != -1) {
                            // Entries before the smallest hit are never removed. After each
                            // removal i is decremented, because the list shifts left and the next
                            // entry now sits at the same index.
                            for (int i = minimum + 1; i < views.size() && i <= views.size() - 1; i++) {
                                View view = views.get(i).get();
                                if (view != null) {
                                    // Views that are both clickable and focusable are always kept.
                                    if (!view.isClickable() || !view.isFocusable()) {
                                        boolean hasControlChild = false;
                                        if (view instanceof ViewGroup) {
                                            ViewGroup vg = (ViewGroup)view;
                                            Rect parentRect = new Rect();
                                            vg.getGlobalVisibleRect(parentRect);
                                            for (int c = 0; c < vg.getChildCount(); c++) {
                                                View child = vg.getChildAt(c);
                                                Rect childRect = new Rect();
                                                child.getGlobalVisibleRect(childRect);
                                                // intersect clips childRect to the parent's visible
                                                // area, so a child counts only if its visible part
                                                // inside the parent covers the point.
                                                if (childRect.intersect(parentRect) && childRect.contains(x, y)) {
                                                    hasControlChild = true;
                                                    break;
                                                }
                                            }
                                        }
                                        // A view is dropped if no child of it lies under the
                                        // point, or if ViewHelper counts it as registered, whether
                                        // or not a child lies under the point.
                                        if (!hasControlChild || ViewHelper.isRegisteredView(view)) {
                                            views.remove(i);
                                            i--;
                                        }
                                    }
                                } else {
                                    // Views that have already been collected are removed too.
                                    views.remove(i);
                                    i--;
                                }
                            }
                        }
                    }

                    if (views.size() > 0) {
                        // The last entry left wins. If every entry after the smallest hit was
                        // removed, that is the smallest hit itself.
                        viewAtPoint = views.get(views.size() - 1).get();
                    }
                }

                if (viewAtPoint != null) {
                    if (notify) {
                        ((PreciseCaptureController) listener).setPreciseCaptureLevel(0, viewAtPoint.getParent() != null && viewAtPoint.getParent() instanceof View);
                    }
                    // Each probe starts the walker again at depth 0 with no pin and no capture, so
                    // a result from an earlier view can't leak into this one.
                    ElementCaptureWalker walker = probeState;
                    WeakReference<View> viewRef = new WeakReference<>(viewAtPoint);
                    walker.viewRef = viewRef;
                    walker.depth = 0;
                    walker.pinnedDepth = -1;
                    walker.currentCapture = null;
                    try {
                        if (viewRef.get() instanceof WebView) {
                            // Converts the screen point to WebView coordinates. For example, a
                            // touch at (300, 900) on a WebView placed at (0, 200) is sent as (300,
                            // 700).
                            int[] offset = ViewHelper2.locationOrZero(viewRef);
                            JsBridge.INSTANCE.findElementAtTouch(x - offset[0], y - offset[1], new CaptureResultHandler(walker, notify));
                        } else {
                            boolean hasParent = viewRef.get() != null && viewRef.get().getParent() != null && viewRef.get().getParent() instanceof View;
                            // Without a parent the current depth is the deepest one reachable
                            if (!hasParent) {
                                // The view is then highlighted through the walker's callback,
                                // which showHighlight treats as this overlay.
                                walker.pinnedDepth = walker.depth;
                            }
                            ((PreciseCaptureView) walker.callback).showHighlight(walker.viewRef, null, notify);
                        }
                    } catch (Exception e) {
                        // Failures are only logged, and the walker keeps the view and depth just
                        // set.
                        SynoTorLog.error(e.toString());
                    }
                }
            }
        });
    }
}
