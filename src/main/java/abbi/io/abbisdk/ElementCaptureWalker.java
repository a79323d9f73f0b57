package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.jsbridge.JsBridge;
import abbi.io.abbisdk.jsbridge.TouchElementCallback;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Walks the view hierarchy during precise capture.
 * Controls the highlight overlay and triggers JS-based parent resolution.
 */
public class ElementCaptureWalker {

    // Current depth in the element hierarchy
    public int depth;

    // History of elements traversed
    public List<ElementDescriptor> elementHistory;

    // Callback for capture events
    public CaptureListener callback;

    // Weak reference to the current view
    public WeakReference<View> viewRef;

    // Locked depth for capture scope
    public int pinnedDepth = -1;

    /**
     * Replaced on every startCapture call.
     */
    public CaptureTask currentCapture;

    /**
     * Advances to the parent element in the view hierarchy.
     */
    public final void advanceToParent() {
        // Stops only when a reference exists but its view has been collected. A null viewRef lets
        // the walk continue.
        if (viewRef != null && viewRef.get() == null) {
            // View is no longer valid
            return;
        }

        // While depth is still inside the cached history, the parent comes from there and is
        // highlighted by its frame alone, with no view. Past the end of the history, the JS bridge
        // is asked for the next parent.
        if (depth < elementHistory.size()) {
            // Move to next element in history
            ElementDescriptor desc = elementHistory.get(depth);
            // A pinnedDepth of -1 means no pin. The argument is false only once depth has reached
            // an existing pin, and then startCapture moves the pin to the current depth.
            startCapture(desc, pinnedDepth == -1 || depth < pinnedDepth);
            RectF frame = desc.frame;
            ((CaptureHighlighter) callback).showHighlight(new WeakReference<View>(null), frame, true);
        } else {
            // Query JS bridge for parent element
            JsBridge jsBridge = JsBridge.INSTANCE;
            NoOpCallback noOp = new WebTouchCallback(this);

            // Without a loaded bridge there is nothing more to walk, so the highlight is removed.
            if (!jsBridge.bridgeLoaded) {
                ((CaptureHighlighter) callback).removeHighlight();
            } else {
                try {
                    jsBridge.callJs(
                            "parentElementDescriptionForLastCapturedElement",
                            null,
                            new TouchElementCallback(jsBridge, noOp)
                    );
                } catch (Exception e) {
                    // A failed bridge call is only logged, and the highlight stays as it was.
                    SynoTorLog.error(e.toString());
                }
            }
        }
    }

    /**
     * Begins a new capture task for an element.
     */
    public void startCapture(ElementDescriptor desc, boolean wasPinned) {
        // activityName stays null when no current activity is found.
        Activity activity = AppInspector.getInstance().findCurrentActivity();

        currentCapture = new CaptureTask();
        currentCapture.descriptor = desc;

        if (activity != null) {
            currentCapture.activityName = activity.getClass().getCanonicalName();
        }

        currentCapture.currentView = ApiManager.getInstance().getCurrentView();

        if (!wasPinned) {
            pinnedDepth = depth;
        }
    }

    /**
     * Constructs a new walker with the given callback.
     */
    public ElementCaptureWalker(CaptureListener listener) {
        callback = listener;
        // History starts empty, so the first advance goes to the JS bridge.
        elementHistory = new ArrayList<>();
    }

    /**
     * Returns the view at the current depth without updating the highlight.
     */
    public View currentView() {
        return findViewAtDepth(false);
    }

    /**
     * Returns the ancestor of the tracked view at the current depth, optionally highlighting it.
     */
    public final View findViewAtDepth(boolean updateOverlay) {
        // Climbs depth parents from the tracked view and returns null if the chain ends first. A
        // WebView is returned as it is, without climbing.
        View current = viewRef != null ? viewRef.get() : null;

        if (current != null && !(current instanceof WebView)) {
            int levels = 0;
            try {
                while (levels < depth) {
                    if (current == null || current.getParent() == null) {
                        return null;
                    }
                    // A parent that is not a View makes this cast throw. The exception is logged
                    // and current stays at the last View reached.
                    current = (View) current.getParent();
                    levels++;
                }
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }

            boolean pinned = false;
            // A view whose parent is null or not a View is the top, so the current depth is pinned
            // there.
            if (current.getParent() != null && current.getParent() instanceof View) {
                pinned = true;
            }
            if (!pinned) {
                pinnedDepth = depth;
            }
        }

        // The highlight is shown even when current is null.
        if (updateOverlay) {
            ((CaptureHighlighter) callback).showHighlight(new WeakReference<View>(current), null, true);
        }

        return current;
    }

    // Callback interface for capture interactions
    public interface CaptureListener extends CaptureHighlighter {

    }

    // Callback stub (no-op placeholder)
    public interface NoOpCallback {

    }

    // The holder TouchElementCallback gets: the walker that asked the bridge for the parent.
    public static class WebTouchCallback implements NoOpCallback {
        public final ElementCaptureWalker walker;

        public WebTouchCallback(ElementCaptureWalker walker) {
            this.walker = walker;
        }
    }
}
