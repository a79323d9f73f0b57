/*
 * Runs element-capture mode. Registering calls captureHelper.onClose, routes overlay bubble and
 * precise-capture events here and shows a "Capturing Element" bubble; unregistering calls
 * captureHelper.onShow and drops its callback. A capture finished via onClose or onActionTriggered
 * goes through sendCapture. sendCapture builds element info, may screenshot the element's frame
 * and opens the save screen with the serialized task.
 */
package abbi.io.abbisdk;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public class ElementCapturePresenter extends CampaignPresenter implements CaptureOverlay.OverlayCallback, PreciseCaptureListener {
    /**
     * Screenshots keyed by elementId, or by "1" when elementId is empty; the whole map goes to the
     * save screen.
     */
    public HashMap<String, byte[]> imageBytes = new HashMap<>();
    public CaptureOverlay captureHelper;
    /**
     * Set only by the three-argument constructor, together with elementId; then the stored
     * campaign config is reused.
     */
    public boolean isCustomElement = false;
    public String elementId;

    @Override
    public void register() {
        super.register();

        captureHelper.onClose();

        // Overlay wiring and the bubble change happen only when a presenter is active.
        if (hasActivePresenter()) {
            host.getOverlay().bubbleListener = this;
            host.getOverlay().setPreciseCaptureListener2(this);
            setBubbleState(new ConfigBubbleState(false, true, "Capturing Element"));
        }

    }

    @Override
    public void unregister() {
        super.unregister();

        captureHelper.onShow();
        captureHelper.callback = null;
    }

    @Override
    public void onReady() {
        showScreen(new PowerModeMenu(host));
    }

    public ElementCapturePresenter(SdkContext host) {
        super(host);
        captureHelper = new ElementCaptureController(this);
    }

    public ElementCapturePresenter(SdkContext host, String elementId, boolean isCustomElement) {
        super(host);

        captureHelper = new ElementCaptureController(this);
        this.elementId = elementId;
        this.isCustomElement = isCustomElement;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onVisibilityChanged2(boolean showing) {
        setBubbleState(new NavigateBubbleState(showing));

        if (showing) {
            captureHelper.onShow();
        } else {
            captureHelper.onClose();
        }
    }

    @Override
    public void onClose() {
        // While a popup root is present no capture is sent; the menu screen is shown instead.
        if (WindowViewUtils.hasPopupRoot()) {
            showScreen(new PowerModeMenu(host));
        } else {
            ElementCaptureWalker capture = host.getOverlay().getResult2();

            if (capture != null && capture.currentCapture != null) {
                // A capture is sent only if a view is still selected or the task is already
                // resolved.
                if (capture.currentView() != null || capture.currentCapture.isResolved()) {
                    CaptureTask task = capture.currentCapture;
                    String label;
                    RectF frame;

                    // Descriptor label and frame win; otherwise text and screen bounds come from
                    // the current view, or "" and an empty rect when there is none.
                    if (task != null && task.descriptor != null) {
                        label = task.descriptor.label;
                        frame = task.descriptor.frame;
                    } else {
                        label = capture.currentView() != null ? WindowViewUtils.getViewText(capture.currentView()) : "";
                        frame = capture.currentView() != null ? WindowViewUtils.getScreenBounds(capture.currentView()) : new RectF();
                    }

                    sendCapture(capture.currentCapture, label, frame);
                }
            }
        }
    }

    public final void sendCapture(CaptureTask task, String title, RectF frame) {
        try {
            ElementInfo info;
            int type;

            // Without elementId, a stored record or its config the method returns and no screen is
            // shown; otherwise the config's name replaces the title.
            if (isCustomElement) {
                ModelHolder record = PromotionRepository.getInstance().findCampaignById(elementId);
                ElementInfo config = elementId == null || record == null ? null : record.config;

                if (config == null) {
                    return;
                } else {
                    info = new ElementInfo(config);
                    info.captureTask = task;
                    // Type 3 marks a custom element, 0 every other capture.
                    type = 3;
                    title = info.name;
                }
            } else {
                info = new ElementInfo();
                info.captureTask = task;
                type = 0;
            }

            AppDefinition def = AppInspector.getInstance().remoteConfig;

            // The frame is screenshotted unless there is no remote config or its screenshot mode
            // is "off".
            if (def != null && !def.screenshotMode.equals("off")) {
                imageBytes.put(TextUtils.isEmpty(elementId) ? "1" : elementId, ScreenUtils.takeScreenshot(frame));
            }

            showScreen(new CaptureSaveTask(host, task.toJson().toString(), title, type, info, imageBytes));
        } catch (Exception e) {
            // Any failure, such as from the screenshot or toJson, is only logged and no save
            // screen opens.
            SynoTorLog.error(e.getMessage());
        }

    }

    @Override
    public void onActionTriggered(final CaptureTask task, View activatedView) {
        if (task == null) {
            return;
        }

        ElementDescriptor param = task.descriptor;
        // Descriptor label wins over view text; a null title becomes "".
        String title = param != null ? param.label : WindowViewUtils.getViewText(activatedView);
        if (title == null) {
            title = "";
        }

        sendCapture(task, title, WindowViewUtils.getScreenBounds(activatedView));
    }

    @Override
    public void onElementsReady(ArrayList<WalkthroughElement> ids, HashMap<String, byte[]> hashMap) {

    }

    @Override
    public void onCaptureLevelReset() {
        setBubbleState(new ConfigBubbleState(true, true, "Capturing Element"));
    }

    @Override
    public void onFinished() {
        setBubbleState(new ConfigBubbleState(false, false, "Couldn't Capture"));
        // The failure bubble stays for one second on this thread's looper, then reverts to
        // capturing.
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                setBubbleState(new ConfigBubbleState(false, true, "Capturing Element"));
            }
        }, 1000L);
    }

    @Override
    public void onStartPrecise() {

    }

    @Override
    public void onConfirm() {

    }
}
