/*
 * Runs the in-app editor for a walkthrough promotion. The constructor registers the promotion with
 * the data manager, starts it at a given step, subscribes to walkthrough events and may build a
 * step overlay panel. Callbacks then switch the bubble view state, show main-thread dialogs for
 * missing or pending steps and the edit menu, and hand control to capture, save or preview
 * presenters through replaceCurrent. For a paused automated step, a spotlight covers the screen
 * and only touches on the target pass, advancing the player; removeOverlay takes it down.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.HashMap;

public class WalkthroughEditor extends BaseController implements PromotionEventBus.WalkthroughListener, StepOverlayHandler.EditListener {

    /**
     * Step panel with the step grid; stays null when no activity is found at construction, and is
     * rebuilt on a configuration change.
     */
    public StepOverlayHandler handler;
    public WMPromotion promotion = null;
    /**
     * Spotlight added by onStepChanged for paused automated steps; removeOverlay detaches it and
     * sets it back to null.
     */
    public SpotlightView highlight = null;

    /**
     * Screenshots keyed by string, replaced by the constructor argument and handed on to every
     * capture presenter and SaveEditsAction built here.
     */
    public HashMap<String, byte[]> screenshots = new HashMap<>();

    public WalkthroughEditor(SdkContext host, WMPromotion promotion, int stepId, boolean recapture, HashMap<String, byte[]> screenshotHash) {
        super(host);

        this.promotion = promotion;
        this.screenshots = screenshotHash;

        Activity activity = AppInspector.getInstance().findCurrentActivity();

        if (activity != null) {
            if (promotion.isSWT() && this.promotion != null) {
                // The panel gets edit rights from the session, so the same flag also decides
                // elsewhere whether Capture and Edit buttons appear.
                boolean canEdit = ((SessionInfo) this.host.sessionInfo).canEditContent();
                StepOverlayHandler overlayHandler = new StepOverlayHandler(activity, this.promotion, this, canEdit);
                handler = overlayHandler;

                if (recapture) {
                    // reset the cells of the recaptured step in the step grid
                    Integer stepKey = stepId;
                    DecisionTreeLayout grid = overlayHandler.mGrid;
                    if (grid != null) {
                        try {
                            for (int row = 0; row < grid.rows; row++) {
                                for (int column = 0; column < grid.columns; column++) {
                                    BaseModel[][] cells = grid.cells;
                                    // Cells are indexed column first; a step cell matches when its
                                    // priority equals the recaptured step id, and its width is set
                                    // to 0.
                                    if (cells != null && cells[column][row] != null && cells[column][row] instanceof StepElement
                                            && ((StepElement) cells[column][row]).priority.equals(stepKey)) {
                                        ((StepElement) grid.cells[column][row]).width = 0;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failure while walking the grid is only logged, so the adapter
                            // below is still told to redraw.
                            SynoTorLog.error(e.getMessage());
                        }
                        // notifyDataSetChanged makes the list rebind every cell, which picks up
                        // the widths changed above.
                        RecyclerView.Adapter adapter = overlayHandler.mAdapter;
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        // The promotion is stored and made current before the walkthrough starts, so listeners
        // reading the current promotion see this one.
        PromotionDataManager.instance.promoState.addPromotion(promotion);
        PromotionDataManager.instance.promoState.setCurrentPromotion(promotion);

        PromotionManager2.getInstance().startWalkthrough(promotion, stepId);
        // Subscribing after startWalkthrough means this editor receives the events that follow the
        // start.
        PromotionManager2.getInstance().addWalkthroughListener(this);
    }

    @Override
    public boolean dismissPanelIfOpen() {
        // An open panel is closed here and reported as handled with true; otherwise the base class
        // decides.
        if (handler != null && handler.open) {
            handler.close(true);
            return true;
        }

        return super.dismissPanelIfOpen();
    }

    @Override
    public void register() {
        super.register();
        if (getPresenter() != null) {
            // This editor becomes the bubble's listener, so bubble events come back through the
            // overlay callbacks.
            getPresenter().bubbleListener = this;
            Activity activity = AppInspector.getInstance().findCurrentActivity();
            // Nothing else is set while the promotions list activity is on top.
            if (this.promotion != null && !(activity instanceof WMPromotionsActivity)) {
                WMPromotionObject wmPromotionObject = PromotionManager2.getInstance().currentPromotion;
                PromotionState state = null;
                if (wmPromotionObject != null) {
                    if (wmPromotionObject.isWalkthrough()) {
                        // A state is only built when the manager's current promotion is a
                        // walkthrough; otherwise it stays null.
                        state = new PromotionState((WMPromotion) wmPromotionObject, false, true, false);
                    }
                }

                if (handler != null && handler instanceof StepOverlayHandler && promotion != null && promotion.getCurrentStep() != null) {
                    ((StepOverlayHandler) handler).scrollToCell(promotion.getCurrentStep().stepUuid);
                    // Once the grid has scrolled to the current step, the bubble gets a null state
                    // instead of the walkthrough state.
                    state = null;
                }

                // With the panel open the plain default view state is used; otherwise a badge
                // bubble carries the state chosen above.
                setCurrentStep(handler != null && handler.open ? ViewState.createDefault() : new BadgeBubbleState(state));
            }
        }
    }

    public final void saveEdits() {
        try {
            WMPromotion promotion = this.promotion;
            if (promotion != null && promotion.mName != null) {
                // Needs a name; SaveEditsAction gets name, id, the promotion and the screenshots,
                // and any exception is only logged.
                replaceCurrent(new SaveEditsAction(host, promotion.mName, promotion.mPromotionId, promotion, screenshots));
            }
        } catch (Exception e) {
            SynoTorLog.error("Failed to save edits: %s", e.getMessage());
        }
    }

    public final void showUnsavedEditsDialog() {
        Activity activity = AppInspector.getInstance().findCurrentActivity();
        // The dialog is themed from ThemeConstants and anchored to whatever activity is current
        // when this is called.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConstants.dialogAlertTheme);
        builder.setTitle("You Have Unsaved Edits");
        builder.setMessage("Save your changes before you go. Unsaved changes will be lost");

        builder.setPositiveButton("save edits", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveEdits();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("discard edits", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WMPromotion promotion = WalkthroughEditor.this.promotion;
                if (promotion != null) {
                    // Discarding replaces the editor with a preview of the same promotion.
                    replaceCurrent(new PromotionPreviewActivity(host, promotion));
                }
                dialog.dismiss();
            }
        });
        // The dialog is shown on the main looper, so this method may be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(builder);
            }
        });
    }

    @Override
    public void onReady() {
        WMPromotionObject wmPromotionObject = PromotionManager2.getInstance().currentPromotion;
        if (wmPromotionObject != null && wmPromotionObject.isWalkthrough()) {
            // Same pattern as register, with a different flag set on the state; a non-walkthrough
            // current promotion changes nothing.
            PromotionState walkthroughState = new PromotionState((WMPromotion) wmPromotionObject, true, false, false);
            setCurrentStep(handler != null && handler.open ? ViewState.createDefault() : new BadgeBubbleState(walkthroughState));
        }
    }

    @Override
    public void onStepShown(WMPromotion promotion) {
        PromotionState walkthroughState = new PromotionState(promotion, false, true, false);
        // If the grid scrolled to the shown step, the badge gets a null state, as in register.
        if (handler != null && handler instanceof StepOverlayHandler && promotion.getCurrentStep() != null) {
            ((StepOverlayHandler) handler).scrollToCell(promotion.getCurrentStep().stepUuid);
            walkthroughState = null;
        }

        setCurrentStep(handler != null && handler.open ? ViewState.createDefault() : new BadgeBubbleState(walkthroughState));
    }

    @Override
    public void onClose() {
        // The panel is reopened only when a handler exists and the base class allows the
        // direction; otherwise the step menu opens on the current activity.
        if (handler != null && isDirectionAllowed()) {
            setCurrentStep(ViewState.createDefault());
            handler.open();
        } else {
            Activity activity = AppInspector.getInstance().findCurrentActivity();
            if (activity != null) {
                showStepMenu(activity);
            }
        }
    }

    @Override
    public void onStartCapture() {
        // Capturing shows a badge bubble with no promotion state.
        setCurrentStep(new BadgeBubbleState(null));
    }

    @Override
    public void onStepCancelled(WMPromotion promotion, PromotionStep step) {
        // Cover steps and steps for which isStepType4 is true produce no dialog.
        if (!step.isCoverStep() && !step.isStepType4()) {
            if (step.stepType == 6) {
                // Step type 6 waits 500 ms on the main looper before asking for a capture, and
                // gives up if no activity is current by then.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = AppInspector.getInstance().findCurrentActivity();
                        if (activity == null) {
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConstants.dialogAlertTheme);
                        builder.setTitle("This Step is Pending Capture");

                        WMPromotion promotion1 = WalkthroughEditor.this.promotion;
                        PromotionStep currentStep = null;
                        if (promotion1 != null) {
                            currentStep = promotion1.getCurrentStep();
                        }

                        if (currentStep != null) {
                            // The message is only set when the editor's promotion has a current
                            // step; otherwise the dialog has just a title.
                            String message = "Capture an element for the step with text <<" + currentStep.getDisplayText() + ">>";
                            builder.setMessage(message);
                        }

                        // Falls back to step 0 when the editor has no promotion.
                        int currentStepId = 0;
                        if (promotion1 != null) {
                            currentStepId = promotion1.currentStepId;
                        }

                        // The Capture button only appears when the session may edit content;
                        // Cancel is always offered.
                        if (((SessionInfo) host.sessionInfo).canEditContent()) {
                            CaptureClickListener captureClickListener = new CaptureClickListener(WalkthroughEditor.this, currentStepId);
                            builder.setPositiveButton("Capture", captureClickListener);
                        }

                        NoOpCancelListener cancelListener = new NoOpCancelListener();
                        builder.setNegativeButton("Cancel", cancelListener);
                        showStyledDialog(builder, null, null, Color.BLACK);
                    }
                }, 500);
            } else {
                // Any other step type shows a "can't find step" dialog at once, and only when an
                // activity and a promotion exist.
                Activity activity = AppInspector.getInstance().findCurrentActivity();
                if (activity != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConstants.dialogAlertTheme);

                    if (this.promotion != null) {
                        // Step ids are zero based and shown one based: currentStepId 2 gives the
                        // title "Can't Find Step - 3".
                        int displayStep = this.promotion.currentStepId + 1;
                        String title = "Can't Find Step - " + displayStep;
                        builder.setTitle(title);

                        PromotionStep currentStep = this.promotion.getCurrentStep();
                        StringBuilder message = new StringBuilder();
                        // Screen and text are only listed when the step has an element; a missing
                        // capture task leaves the text empty.
                        if (currentStep != null && currentStep.getElement() != null) {
                            message.append("Screen: ").append(currentStep.filterView).append("\n");
                            message.append("Text: ").append(currentStep.getElement().captureTask != null ? currentStep.getElement().captureTask.text : "");
                            builder.setMessage(message.toString());
                        }


                        // The Edit button opens the step menu through EditWalkthruListener and is
                        // only added for users allowed to edit.
                        if (((SessionInfo) host.sessionInfo).canEditContent()) {
                            EditWalkthruListener editWalkthruListener = new EditWalkthruListener(this, activity);
                            builder.setPositiveButton("Edit Walk-thru", editWalkthruListener);
                        }


                        GotItListener gotItListener = new GotItListener();
                        builder.setNegativeButton("ok, got it", gotItListener);
                        showStyledDialog(builder, null, null, Color.BLACK);
                    }
                }
            }
        }
    }

    @Override
    public void onStart(WMPromotion promotion) {

    }

    @Override
    public void onFinished(WMPromotion promotion, String deepLink) {
        try {
            // Post actions run only when no step was edited; with edits, finishing does nothing
            // here.
            int editedSteps = promotion.countEditedSteps();

            if (editedSteps == 0) {
                // only do these if we didn't do any edits along the way
                if (!TextUtils.isEmpty(deepLink)) {
                    // A non-empty deep link is handed to the manager; otherwise the editor's own
                    // promotion is reported finished.
                    PromotionManager2.getInstance().handleDeepLink(deepLink, promotion);
                } else {
                    PromotionManager2.getInstance().onPromotionFinished((WMPromotionObject) this.promotion);
                }
            }

        } catch (Exception ex) {
            // Failures in these post actions are logged and not rethrown.
            SynoTorLog.error("Failed to handle post actions: " + ex.getMessage());
        }
    }

    @Override
    public void onDismissed(WMPromotion promotion) {

    }

    @Override
    public void onPromotionShown(WMPromotion promotion) {

    }

    @Override
    public void onStepChanged(WMPromotion promotion, PromotionStep previousStep, PromotionStep currentStep, ViewElementRef loadResult) {
        // The step bubble is set only while the panel is closed, so an open panel keeps its state.
        if (handler == null || !handler.open) {
            setCurrentStep(new BubbleStateFactory.StepBubbleState(false));
        }

        try {
            // The overlay is built only for steps with automation enabled and paused.
            if (currentStep.isAutomationEnabled() && currentStep.isAutomationPaused()) {
                //create the overlay
                Activity activity = AppInspector.getInstance().findCurrentActivity();
                if (activity == null) {
                    return;
                }

                // Target bounds: from the descriptor frame when the element is visible, else from
                // the view's on-screen rectangle; with no load result it stays empty.
                final Rect rect = new Rect();
                if (loadResult != null) {
                    if (loadResult.isVisible()) {
                        if (loadResult.step != null && loadResult.step.captureTask != null && loadResult.step.captureTask.descriptor != null) {
                            loadResult.step.captureTask.descriptor.frame.round(rect);
                        }
                    } else if (loadResult.getView() != null) {
                        loadResult.getView().getGlobalVisibleRect(rect);
                    }
                }

                ViewGroup panelView = null;
                RelativeLayout.LayoutParams params = null;
                View root = null;
                int[] locationInWindow = new int[2];
                final boolean popup = WindowViewUtils.hasPopupRoot();
                // In a popup window the spotlight goes into the top popup root and needs the
                // target's view to find its root.
                if (popup) {
                    if (loadResult != null && loadResult.getView() != null) {

                        panelView = (ViewGroup) WindowViewUtils.getTopPopupRoot();
                        root = WindowViewUtils.getRootBelowDecor(loadResult.getView());
                        root.getLocationInWindow(locationInWindow);
                        // Shifts the rectangle from window to root coordinates: a left of 300 with
                        // the root at x 100 becomes 200.
                        rect.left -= locationInWindow[0];
                        rect.right -= locationInWindow[0];
                        rect.top -= locationInWindow[1];
                        rect.bottom -= locationInWindow[1];

                        highlight = new SpotlightView(activity, rect, root.getWidth(), root.getHeight(), null, true);
                        params = new RelativeLayout.LayoutParams(root.getWidth(), root.getHeight());

                        highlight.setLayoutParams(params);
                    }
                } else {
                    // Without a popup the spotlight is added straight to the activity's decor
                    // root, sized to it.
                    root = WindowViewUtils.getDecorRootView(activity);

                    if (root != null) {
                        panelView = (ViewGroup) root;
                        highlight = new SpotlightView(activity, rect, root.getWidth(), root.getHeight(), null, true);
                    }
                }

                // Added only when both a parent and a spotlight exist, such as a popup with no
                // target view.
                if (panelView != null && highlight != null) {
                    panelView.addView(highlight);
                }

                if (highlight != null) {
                    highlight.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            // Raw screen coordinates are checked first; in a popup the shifted
                            // rectangle is also tested with view-local coordinates.
                            if (rect.contains((int) motionEvent.getRawX(), (int) motionEvent.getRawY()) || (popup && rect.contains((int) motionEvent.getX(), (int) motionEvent.getY()))) {
                                // A tap on the target removes the overlay, advances the player and
                                // returns false so the touch is not consumed; other touches return
                                // true and are blocked.
                                removeOverlay();
                                PromotionEventBus walkthroughPlayer = PromotionManager2.getInstance().walkthroughPlayer;
                                if (walkthroughPlayer != null) {
                                    walkthroughPlayer.advance();
                                }
                                return false;
                            }

                            return true;
                        }
                    });
                }

            }
        } catch (Exception ex) {
            // Any failure while building the overlay is logged and leaves whatever was added so
            // far.
            SynoTorLog.error(ex.getMessage());
        }
    }

    @Override
    public void onStepCleared(Integer stepIndex) {
        // Clearing a step tears down shown campaigns and the spotlight before capture mode starts.
        dismissAllCampaigns();

        removeOverlay();

        WMPromotion promotion = this.promotion;
        if (promotion != null) {
            // Uses mode 1 with the cleared index twice, the same arguments as the menu's recapture
            // choice.
            replaceCurrent(new CaptureStepPresenter(host, promotion, stepIndex, stepIndex, 1, screenshots));
        }
    }

    @Override
    public void onStepSelected(Integer stepIndex) {
        dismissAllCampaigns();

        removeOverlay();
        if (this.promotion != null) {
            // The walkthrough restarts at the selected index and the listener is added again.
            PromotionManager2.getInstance().startWalkthrough(this.promotion, stepIndex);
            PromotionManager2.getInstance().addWalkthroughListener(this);
        }

        // The grid then scrolls so the selected step's cell is visible.
        if (handler != null && handler instanceof StepOverlayHandler) {
            ((StepOverlayHandler) handler).scrollToCell(stepIndex);
        }
    }

    @Override
    public void onBroadcastEvent2(String eventId, Bundle data) {
        super.onBroadcastEvent2(eventId, data);
        switch (eventId) {
            case "synotor.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                try {
                    Activity activity = AppInspector.getInstance().findCurrentActivity();
                    // On a configuration change the panel is rebuilt for the current activity when
                    // the promotion's mCls is 3 and it has a current step, then scrolled to that
                    // step.
                    if (activity != null && this.promotion != null && promotion.mCls == 3) {
                        if (promotion.getCurrentStep() != null) {
                            boolean canEdit = ((SessionInfo) host.sessionInfo).canEditContent();

                            handler = new StepOverlayHandler(activity, promotion, this, canEdit);
                            ((StepOverlayHandler) handler).scrollToCell(promotion.getCurrentStep().stepUuid);
                        }
                    }
                } catch (Exception ex) {
                    SynoTorLog.error(ex.getMessage());
                }

                break;

            case "synotor.sdk.IS_APP_FOREGROUND":
                // A missing flag counts as foreground, so the panel is only dismissed on an
                // explicit false.
                final boolean foreground = data.getBoolean("synotor.sdk.IS_APP_FOREGROUND", true);

                // Dismissal is posted to the main looper, since the panel is a view and the event
                // may arrive on another thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!foreground) {
                            if (handler != null && handler.open) {
                                handler.dismiss();
                            }
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void unregister() {
        super.unregister();
        // The spotlight is removed after base unregistration so it cannot outlive the editor.
        removeOverlay();
    }

    public final void showStepMenu(Context context) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeConstants.dialogAlertTheme);

            // The step index is taken when the menu is built, so later step changes do not affect
            // the chosen action.
            final int index = promotion != null ? promotion.currentStepId : 0;
            String[] options = {"Recapture step", "Add step before", "Add step after", "Save all edits", "Discard all edits"};

            if (promotion != null && !promotion.isCurrentStepWT()) {
                // For a current step that is not a walkthrough step, the first entry is dropped,
                // leaving four options.
                options = Arrays.copyOfRange(options, 1, 5);
            }

            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int step2 = index;

                    // the recapture option is hidden for non walk-thru steps, so the indexes shift by one
                    if (promotion == null || !promotion.isCurrentStepWT()) {
                        // Example: with four options, tapping "Save all edits" gives which 2,
                        // raised to 3 to reach the save case.
                        which++;
                    }
                    switch (which) {
                        case 0:
                            SynoTorLog.debug("Recapture step");
                            if (promotion != null) {
                                replaceCurrent(new CaptureStepPresenter(host, promotion, index, index, 1, screenshots));
                            }

                            break;

                        case 1:
                            SynoTorLog.debug("Add step before");
                            if (promotion != null) {
                                // Mode 2 inserts before the current step; both step arguments are
                                // the current index.
                                replaceCurrent(new CaptureStepPresenter(host, promotion, index, index, 2, screenshots));
                            }
                            break;

                        case 2:
                            SynoTorLog.debug("Add step after");

                            if (promotion != null) {
                                // Mode 3 inserts after: index 4 is passed with 5 as the target
                                // step.
                                replaceCurrent(new CaptureStepPresenter(host, promotion, index, step2 + 1, 3, screenshots));
                            }
                            break;

                        case 3:
                            SynoTorLog.debug("Save all edits");
                            saveEdits();
                            dismissAllCampaigns();
                            break;

                        case 4:
                            SynoTorLog.debug("Discard all edits");
                            dismissAllCampaigns();
                            // Discarding still asks for confirmation through the unsaved-edits
                            // dialog.
                            showUnsavedEditsDialog();
                            break;
                    }

                    // After any choice the dialog, campaigns and spotlight are all taken down,
                    // even when the case already did so.
                    dialog.dismiss();
                    dismissAllCampaigns();
                    removeOverlay();
                }
            });

            builder.setNegativeButton("Cancel", new CancelListener());

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (promotion != null) {
                        StringBuilder promoName = new StringBuilder();
                        promoName.append("\"");
                        try {
                            if (promotion.isWalkthrough()) {
                                // Subtitle shows name and one-based position: currentStepId 1 of 5
                                // steps gives "Name" (2/5); a non-walkthrough gets only the
                                // opening quote.
                                promoName.append(promotion.mName).append("\"").append(" ").append("(").append(promotion.currentStepId + 1).append("/").append(promotion.getStepCount()).append(") ");
                            }
                        } catch (Exception e) {
                            SynoTorLog.error(e.getLocalizedMessage());
                        }

                        // The menu is shown only when a promotion exists, under the title "Edit"
                        // in black.
                        showStyledDialog(builder, "Edit", promoName.toString(), Color.BLACK);
                    }
                }
            });
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    /**
     * Closes the step panel and the touch-through overlay (save or discard chosen in the panel).
     */
    public final void closeEditor() {
        if (handler != null && handler.open) {
            handler.dismiss(false);
        }
        // The spotlight is removed whether or not the panel was open.
        removeOverlay();
    }

    /**
     * Drops the local edits: the promotion is fetched again and previewed without them.
     */
    public final void discardEdits() {
        if (promotion != null) {
            replaceCurrent(new PromotionPreviewActivity(host, promotion));
        }
    }

    /**
     * After save or discard: the campaigns shown while editing are taken down.
     */
    public final void onEditingFinished() {
        dismissAllCampaigns();
    }

    public final void removeOverlay() {
        if (highlight != null) {
            // Setting the field back to null after detaching makes repeated calls do nothing.
            WindowViewUtils.removeFromDecor(highlight);
            highlight = null;
        }
    }
}
