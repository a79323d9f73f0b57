/*
 * Runs the step-capture mode of the walkthrough editor: when a view is picked, it builds a
 * WalkthroughElement for it, writes a new or changed PromotionStep into the flow, and opens a
 * WalkthroughEditor in its place. A pick arrives through onActionTriggered or, on onClose, from
 * the overlay's capture walker, and both paths end in captureView. SWT flows are edited through
 * the stepsById map at stepIndex by applyStepToMap, and may store a screenshot under that key.
 * Other flows are edited in the steps list at insertIndex by applyStep. register wires this
 * presenter into the overlay as bubble and precise-capture listener, and unregister detaches the
 * capture controller's callback.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import abbi.io.abbisdk.model.PromotionStep;

import java.util.ArrayList;
import java.util.HashMap;

public class CaptureStepPresenter extends CampaignPresenter implements CaptureOverlay.OverlayCallback, PreciseCaptureListener {

    /**
     * Capture controller built in the constructor with this presenter as its callback; register
     * and unregister call its onClose and onShow, and unregister also clears its callback.
     */
    public CaptureOverlay captureState;

    /**
     * Flow being edited; its steps list and stepsById map are changed in place, not copied.
     */
    public WMPromotion flow;

    /**
     * Position of the step being captured: the template index into flow.steps, the key into
     * flow.stepsById, and the screenshot key as a string.
     */
    public int stepIndex;

    /**
     * List position that applyStep writes to for flows that are not SWT.
     */
    public int insertIndex;

    /**
     * Passed to applyStep and applyStepToMap as mCls: 1 replaces the step, 2 and 3 insert a new
     * one (list path only), and any other value changes nothing.
     */
    public int action;

    /**
     * Screenshots keyed by step index as a string; the same map goes to every editor opened from
     * here, so earlier captures are carried forward.
     */
    public HashMap<String, byte[]> screenshots = new HashMap<>();

    public CaptureStepPresenter(SdkContext host, WMPromotion flow, int stepIndex, int insertIndex, int action, HashMap<String, byte[]> screenshots) {
        super(host);
        this.captureState = new ElementCaptureController(this);
        this.stepIndex = stepIndex;
        this.insertIndex = insertIndex;
        this.action = action;
        this.flow = flow;
        // A null argument keeps the empty default map, so later put calls never hit null.
        if (screenshots != null)
            this.screenshots = screenshots;
    }

    @Override
    public void onReady() {
        // Leaving capture returns to the editor once the flow has edited steps, otherwise to the
        // preview of the flow.
        if (flow.countEditedSteps() > 0) {
            replaceCurrent(new WalkthroughEditor(host, flow, this.stepIndex, false, screenshots));
        } else {
            replaceCurrent(new PromotionPreviewActivity(host, flow, this.stepIndex));
        }
    }

    @Override
    public void register() {
        super.register();
        captureState.onClose();
        // Listeners and the "Capture step" bubble are set only when an active presenter exists;
        // otherwise the overlay keeps its current listeners.
        if (hasActivePresenter()) {
            host.getOverlay().bubbleListener = this;
            host.getOverlay().setPreciseCaptureListener2(this);
            this.setBubbleState(new ConfigBubbleState(false, true, "Capture step"));
        }
    }

    @Override
    public void unregister() {
        super.unregister();
        captureState.onShow();
        captureState.callback = null;
    }

    @Override
    public void onActionTriggered(CaptureTask task, View targetView) {
        RectF frame;
        // For a WebView, the highlight uses the descriptor's frame for the web element rather than
        // the bounds of the whole WebView.
        if(targetView instanceof WebView && task != null && task.descriptor != null){
            frame = task.descriptor.frame;
        }else {
            frame  = WindowViewUtils.getScreenBounds(targetView);
        }

        // Both runnables go to the main thread: the frame overlay is added right away and removed
        // 100 ms later.
        new Handler(Looper.getMainLooper()).post(new AddOverlayRunnable(this, frame));
        new Handler(Looper.getMainLooper()).postDelayed(new RemoveOverlayRunnable(this), 100);

        captureView(task, targetView);
    }

    /**
     * Any exception is logged and swallowed; an early return or failure leaves the flow unchanged
     * and the current presenter in place.
     */
    public final void captureView(CaptureTask task, View targetView) {
        try {

            Activity activity = AppInspector.getInstance().findCurrentActivity();
            // Without a current activity, or for a WebView without a task or descriptor, nothing
            // is captured.
            if (activity == null) {
                return;
            }

            WalkthroughElement element = null;
            if (targetView instanceof WebView) {
                if (task == null) {
                    return;
                }

                ElementDescriptor descriptor = task.descriptor;

                if (descriptor == null) {
                    return;
                }

                // A null descriptor type is passed as an empty string.
                element = new WalkthroughElement((WebView) targetView, activity, descriptor, descriptor.type != null ? descriptor.type : "", descriptor.label);
            } else {
                element = new WalkthroughElement(targetView, activity);
            }

            // A null or empty view text becomes "", so the step title is never null.
            String title = WindowViewUtils.getViewText(targetView);
            if (TextUtils.isEmpty(title)) {
                title = "";
            }

            WalkthroughEditor editor;

            if (this.flow.isSWT()) {
                AppDefinition appConfig = AppInspector.getInstance().remoteConfig;
                // A screenshot is taken only when remote config exists and screenshotMode is not
                // "off"; it overwrites any earlier screenshot stored for the same step index.
                if(appConfig != null && !appConfig.screenshotMode.equals("off")){
                    byte[] screenshotBytes = ScreenUtils.takeScreenshot(WindowViewUtils.getScreenBounds(targetView));
                    if(screenshotBytes != null)
                        this.screenshots.put(String.valueOf(this.stepIndex), screenshotBytes);
                }

                // Here showToast is true only when a step with mCls 5 was captured, and the editor
                // reopens on stepIndex.
                boolean showToast = this.applyStepToMap(element, this.stepIndex, action, title);
                editor = new WalkthroughEditor(host, this.flow, this.stepIndex, showToast, this.screenshots);
            } else {
                // The editor opens at the index that applyStep returns; for example, insertIndex 4
                // with action 3 inserts at 4 and opens at 3.
                int index = this.applyStep(element, this.insertIndex, action, title);
                editor = new WalkthroughEditor(host, flow, index, false, this.screenshots);
            }

            replaceCurrent(editor);
        } catch (Exception ex) {
            SynoTorLog.error(ex.getLocalizedMessage());
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onStartPrecise() {

    }

    @Override
    public void onClose() {
        // When a popup window root is present, the power mode menu is shown and nothing is
        // captured; otherwise the walker's current pick is captured, but only when both its
        // capture and its view exist.
        if (WindowViewUtils.hasPopupRoot()) {
            replaceCurrent(new PowerModeMenu(host));
        } else {
            ElementCaptureWalker walker = host.getOverlay().getResult2();
            if (walker != null && walker.currentCapture != null && walker.currentView() != null) {
                captureView(walker.currentCapture, walker.currentView());
            }
        }
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCaptureLevelReset() {
        // Shows the "Capturing Element" bubble state after the capture level is reset.
        this.setBubbleState(new ConfigBubbleState(true, true, "Capturing Element"));
    }

    @Override
    public void onFinished() {
        // The failure text stays for 1000 ms before the bubble goes back to "Capture step".
        this.setBubbleState(new ConfigBubbleState(false, false, "Couldn't Capture"));
        // The handler is bound to the calling thread's looper, so this must be called on a thread
        // that has one, such as the main thread.
        Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                setBubbleState(new ConfigBubbleState(false, true, "Capture step"));
            }
        }, 1000);
    }

    @Override
    public void onElementsReady(ArrayList<WalkthroughElement> elements, HashMap<String, byte[]> screenshots) {

    }

    @Override
    public void onVisibilityChanged2(boolean visible) {
        // The bubble state and the capture controller both follow the overlay's visibility.
        this.setBubbleState(new NavigateBubbleState(visible));
        if (visible) {
            captureState.onShow();
        } else {
            captureState.onClose();
        }
    }

    /**
     * Builds a step from a template and writes it into flow.steps, then returns the index the
     * editor should open. The template is steps[stepIndex], or, if that is not modal, the first
     * modal step (it stays unchanged if none is modal). With mCls 1 the step at index is replaced;
     * 3 inserts at index (appends when index > size) and returns index - 1; 2 inserts at
     * max(index, 0) and returns that. For example, with 5 steps, mCls 3 and index 7 append at 5
     * and return 6. On any exception, or for other values, index is returned.
     */
    public final int applyStep(WalkthroughElement element, int index, int mCls, String title) {
        int offset = index;
        try {
            int position;
            // A stepIndex outside the list throws, and the catch returns index with no change.
            PromotionStep lastStep = this.flow.steps.get(this.stepIndex);
            // if the current step isn't modal, fall back to the first modal step
            if (!lastStep.isModalStep()) {
                for (PromotionStep step : this.flow.steps) {
                    if (step.isModalStep()) {
                        lastStep = step;
                        break;
                    }
                }
            }
            // For a replacement, the captured element first takes its swipe, action, skippable and
            // tap settings from the template.
            if (mCls == 1) {
                applyStepSettings(element, lastStep);
            }

            String msg = null;
            PromotionStep newStep = new PromotionStep(lastStep, element, title, mCls);
            int flags = newStep.layoutFlags;

            // A layoutFlags of 2 or 3 from the constructor is kept; any other value is replaced by
            // mCls.
            if (!(flags == 2 || flags == 3)) {
                newStep.layoutFlags = mCls;
            }

            switch (mCls) {
                case 1:
                    // The replacement happens only when both the template and the new step have
                    // elements; otherwise no toast is shown and the list is unchanged.
                    if (lastStep.getElement() != null && newStep.getElement() != null) {

                        if (lastStep.getElement().isSwipe()) {
                            newStep.getElement().swipeDirection = lastStep.getElement().swipeDirection;
                            newStep.getElement().swipeSensitivity = lastStep.getElement().swipeSensitivity;
                        }
                        newStep.getElement().action = lastStep.getElement().action;
                        newStep.getElement().skippable = lastStep.getElement().skippable;
                        newStep.getElement().dismissOnAnyTap = lastStep.getElement().dismissOnAnyTap;

                        // index must be below the list size; otherwise set throws, and the catch
                        // skips the toast.
                        this.flow.steps.set(index, newStep);
                        msg = "Step Modified";
                        offset = index;
                    }
                    break;

                case 3:
                    newStep.setAutomationEnabled(false);
                    if (index > this.flow.steps.size()) {
                        this.flow.steps.add(newStep);
                    } else {
                        this.flow.steps.add(index, newStep);
                    }
                    offset = index - 1;
                    msg = "Step Added";
                    break;

                case 2:
                    newStep.setAutomationEnabled(false);
                    if (index < 0) {
                        position = 0;
                    } else {
                        position = index;
                    }
                    this.flow.steps.add(position, newStep);
                    offset = position;
                    msg = "Step Added";
                    break;
                default:
                    offset = index;
                    break;
            }
            showToast(msg);

        } catch (Exception e) {
            SynoTorLog.error(e.getLocalizedMessage());
        }
        return offset;
    }

    /**
     * Works on the SWT map instead of the list. The template is read at this.stepIndex and the
     * result is written at stepId. Only mCls 1 changes the map; for any other value a step is
     * built and then dropped. Returns true only when a captured step came in with mCls 5.
     */
    public final boolean applyStepToMap(WalkthroughElement element, Integer stepId, int mCls, String title) {
        boolean showToast = false;
        try {
            HashMap<Integer, PromotionStep> stepsById = this.flow.stepsById;

            PromotionStep lastStep = stepsById.get(this.stepIndex);
            if (lastStep == null) {
                // Without a template step at stepIndex, nothing is changed and false is returned.
                return showToast;
            }

            if (mCls == 1) {
                applyStepSettings(element, lastStep);
            }
            PromotionStep newStep = new PromotionStep(lastStep, element, title, mCls);
            int flags = newStep.layoutFlags;
            if (!(flags == 2 || flags == 3)) {
                newStep.layoutFlags = mCls;
            }

            String msg = null;

            switch (mCls) {
                case 1:
                    if (lastStep.getElement() != null && newStep.getElement() != null) {

                        if (lastStep.getElement().isSwipe()) {
                            newStep.getElement().swipeDirection = lastStep.getElement().swipeDirection;
                            newStep.getElement().swipeSensitivity = lastStep.getElement().swipeSensitivity;
                        }
                        newStep.getElement().action = lastStep.getElement().action;
                        newStep.getElement().skippable = lastStep.getElement().skippable;
                        newStep.getElement().dismissOnAnyTap = lastStep.getElement().dismissOnAnyTap;

                        stepsById.put(stepId, newStep);

                        // Capturing a step with mCls 5 turns it into a normal step, and
                        // its step type is inferred again from its main component.
                        if (newStep.mCls == 5) {
                            // For step capturing
                            newStep.mCls = 1;
                            newStep.stepType = newStep.hasMainComponent ? 1 : 0;
                            msg = "Step captured";
                            showToast = true;
                        } else {
                            msg = "Step Modified";
                        }

                    }
                    break;
                default:
                    break;
            }

            this.showToast(msg);
        } catch (Exception ex) {
            SynoTorLog.error(ex.getLocalizedMessage());
        }

        return showToast;
    }

    /**
     * A null msg does nothing. Otherwise the toast is centred and lifted by a sixth of the screen
     * height; for example, a 1920 px screen gives a y offset of -320.
     */
    public final void showToast(String msg) {
        if (msg != null) {
            Toast toast = Toast.makeText(AppInspector.getInstance().findCurrentActivity(), msg, Toast.LENGTH_SHORT);
            Point size = WindowViewUtils.getScreenSize();
            int yOffset = -(size.y / 6);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, yOffset);
            toast.show();
        }
    }

    /**
     * Copies the anchor element's settings onto the captured element: swipe direction and
     * sensitivity only when the anchor is a swipe, and the action only when it is not null or
     * "pending". skippable and dismissOnAnyTap are always copied. A null element or a null anchor
     * element makes this a no-op, but anchor itself must not be null.
     */
    public final void applyStepSettings(WalkthroughElement element, PromotionStep anchor) {
        if (element == null || anchor.getElement() == null)
            return;

        if (anchor.getElement().isSwipe()) {
            element.swipeDirection = anchor.getElement().swipeDirection;
            element.swipeSensitivity = anchor.getElement().swipeSensitivity;
        }
        if (anchor.getElement().action != null && !anchor.getElement().action.equals("pending")) {
            element.action = anchor.getElement().action;
        }
        element.skippable = anchor.getElement().skippable;
        element.dismissOnAnyTap = anchor.getElement().dismissOnAnyTap;
    }
}
