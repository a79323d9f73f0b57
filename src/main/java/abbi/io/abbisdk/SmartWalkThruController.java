/*
 * Drives capture of a smart walk-thru, moving a status bubble through states as the user selects
 * elements and interacts with them. register closes the capture recorder and, when a presenter is
 * active, wires this controller into the host overlay as bubble and precise-capture listener;
 * unregister shows the recorder again and detaches its callback. onConfirm forwards the selected
 * view to the recorder, and the recorder calls back through onActionTriggered and onElementsReady.
 * onElementsReady hands the collected elements to a save task or returns to the power-mode menu.
 * Visibility changes toggle the recorder, and while the bubble is hidden, onClose does not cancel
 * the recorder.
 */
package abbi.io.abbisdk;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class SmartWalkThruController extends CampaignPresenter implements CaptureOverlay.OverlayCallback, PreciseCaptureListener {

    /**
     * Set by onConfirm and cleared by onReset; while it is set, onActionTriggered skips the
     * highlight flash and the bubble update.
     */
    public boolean selectionMade = false;
    /**
     * Set on the first action or confirm, and passed into every bubble state built afterwards.
     */
    public boolean interacted = false;
    /**
     * True while the bubble is hidden; onClose cancels the recorder only when this is false.
     */
    public boolean paused = false;
    /**
     * Recorder bound to this controller as its callback target; unregister clears that callback.
     */
    public CaptureOverlay handler = new MappedViewRecorder(this);

    public SmartWalkThruController(SdkContext sdkContext) {
        super(sdkContext);
    }

    @Override
    public void register() {
        super.register();
        // Make sure overlay is off
        handler.onClose();
        if (hasActivePresenter()) {
            host.getOverlay().bubbleListener = this;
            host.getOverlay().setPreciseCaptureListener2(this);
            setCurrentStep(BubbleStateFactory.createBubbleState(interacted, false, "Capturing Smart Walk-Thru", 9, true));
        }
    }

    @Override
    public void unregister() {
        super.unregister();

        // Restore overlay
        handler.onShow();
        handler.callback = null;
    }

    @Override
    public void onReady() {
        replaceCurrent(new PowerModeMenu(host));
    }

    @Override
    public void onActionTriggered(CaptureTask capture, View target) {
        interacted = true;
        String tempName;
        // The name comes from the captured text first, then from the view's own text, and falls
        // back to an empty string.
        if (capture != null && capture.hasText()) {
            tempName = capture.text;
        } else {
            tempName = WindowViewUtils.getViewText(target);
        }
        if (tempName == null) {
            tempName = "";
        }
        if (!selectionMade) {
            // Inside a WebView the captured element's frame is used, because the view's own bounds
            // cover the whole WebView; other views use their screen bounds.
            RectF frame = target instanceof WebView && capture != null && capture.descriptor != null
                    ? capture.descriptor.frame
                    : WindowViewUtils.getScreenBounds(target);
            // The highlight is added on the main thread and removed 50 ms later, so the element
            // briefly flashes.
            new Handler(Looper.getMainLooper()).post(new AddOverlayRunnable(this, frame));
            new Handler(Looper.getMainLooper()).postDelayed(new RemoveOverlayRunnable(this), 50);
            setCurrentStep(BubbleStateFactory.createBubbleState(interacted, true, tempName, 8, true));
        }
    }

    @Override
    public void onElementsReady(ArrayList<WalkthroughElement> data, HashMap<String, byte[]> assets) {
        CampaignPresenter task;
        // Null or empty data goes back to the power-mode menu; elements whose toJson fails are
        // logged and left out of the array.
        if (data != null && data.size() != 0) {
            JSONArray elements = new JSONArray();
            for (WalkthroughElement element : data) {
                try {
                    elements.put(element.toJson());
                } catch (Exception ex) {
                    SynoTorLog.error(ex.toString());
                }
            }
            task = new CaptureSaveTask(this.host, elements, null, 6, null, assets);
        } else {
            task = new PowerModeMenu(this.host);
        }
        replaceCurrent(task);
    }

    @Override
    public void onStartPrecise() {
        setCurrentStep(BubbleStateFactory.createBubbleState(interacted, false, "Capturing Smart Walk-Thru", 9, true));
    }

    @Override
    public void onVisibilityChanged2(boolean hidden) {
        this.paused = hidden;
        // Hiding the bubble shows the recorder and showing it closes the recorder again, the same
        // pairing register and unregister use.
        if (hidden) {
            setCurrentStep(new HiddenNavigateBubbleState());
            handler.onShow();
        } else {
            setCurrentStep(BubbleStateFactory.createBubbleState(interacted, false, "Capturing Smart Walk-Thru", 9, true));
            handler.onClose();
        }
    }

    @Override
    public void onClose() {
        if (!paused) {
            handler.cancel();
        }
    }

    @Override
    public void onConfirm() {
        try {
            interacted = true;
            ElementCaptureWalker walker = host.getOverlay().getResult2();
            // The offsets stay 0 unless the selected view is a WebView with a captured element
            // descriptor.
            int tapOffsetX = 0;
            int tapOffsetY = 0;
            if (walker != null && walker.currentView() instanceof WebView) {
                int[] webPosition = new int[2];
                walker.currentView().getLocationOnScreen(webPosition);
                ElementDescriptor descriptor = null;
                if (walker.currentCapture != null) {
                    descriptor = walker.currentCapture.descriptor;
                }
                if (descriptor != null) {
                    // The offset is the element's center relative to the WebView's screen
                    // position; a center of (540, 800) with the WebView at (0, 200) gives (540,
                    // 600).
                    tapOffsetX = (int) descriptor.frame.centerX() - webPosition[0];
                    tapOffsetY = (int) descriptor.frame.centerY() - webPosition[1];
                }
            }
            // Marked before the action is forwarded, so any later onActionTriggered skips the
            // highlight.
            selectionMade = true;
            setCurrentStep(BubbleStateFactory.createBubbleState(interacted, true, "Interact within selection to continue", 10, true));
            if (walker != null && walker.currentView() != null) {
                handler.onElementAction(walker.currentView(), walker.currentCapture, tapOffsetX, tapOffsetY, false);
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    @Override
    public void onReset() {
        selectionMade = false;
        setCurrentStep(BubbleStateFactory.createBubbleState(interacted, false, "Capturing Smart Walk-Thru", 9, true));
    }

    @Override
    public void onCaptureLevelReset() {
        setCurrentStep(BubbleStateFactory.createBubbleState(interacted, false, "Capturing Smart Walk-Thru", 11, true));
    }

    @Override
    public void onCancel() {
        setCurrentStep(BubbleStateFactory.createBubbleState(interacted, true, "Capturing Smart Walk-Thru", 8, true));
    }

    @Override
    public void onFinished() {
        setCurrentStep(BubbleStateFactory.createBubbleState(interacted, true, "Couldn't Capture", 8, false));
        // After one second the bubble goes back to the capturing state; the Handler is bound to
        // the calling thread's looper.
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                setCurrentStep(BubbleStateFactory.createBubbleState(interacted, true, "Capturing Smart Walk-Thru", 8, true));
            }
        }, 1000);
    }
}
