/*
 * Runs a preview session of a campaign inside the host app. It loads the campaign from the server,
 * starts it through the promotion manager, and reacts to walkthrough events by changing the
 * floating bubble state, spotlighting targets and offering admin menus. The constructors either
 * resume a walkthrough at a given step or load the campaign from scratch. Dialog listeners write
 * the shared fields mPromo, selectedStepIndex, autoSteps and previewToolbar, and loadCampaign and
 * startPreview read them back, so a menu choice usually sets one field and then reloads. UI work
 * is posted to the main looper, and failures are caught and logged instead of thrown.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Acts as the preview presenter and also receives walkthrough events and toolbar callbacks itself.
 * Its fields are public so the static helpers and nested listeners below can read and write them.
 */
public class PromotionPreviewActivity extends CampaignPresenter implements PromotionEventBus.WalkthroughListener, PreviewToolbar.PreviewToolbarListener {
    /**
     * Labels of the last admin menu built by onClose. ActionClickListener maps a clicked index
     * back to its label through this array, so it must not be rebuilt between showing the menu and
     * handling the click.
     */
    public String[] menuItems;
    /**
     * Maps a language name to its translation URL. LanguageListRunnable fills it from the server
     * reply, and register clears it.
     */
    public HashMap<String, String> languageMap;
    /**
     * Name of the chosen language; the matching entry in the language dialog is tinted blue.
     */
    public String language;
    /**
     * URL picked in the language dialog. refreshCampaign uses it in preference to languageId.
     */
    public String languageUrl;
    /**
     * Fallback identifier for fetching translations, read from user data in register.
     */
    public String languageId;
    /**
     * Remote configuration captured in register. While it is null, both walkthrough edit checks
     * return false and refreshCampaign skips fetching translations.
     */
    public AppDefinition previewState;
    /**
     * Campaign under preview. loadCampaign replaces it with the fresh server copy, and the
     * BUS_KEY_PROMOTION_CHOSEN event replaces it with the chosen campaign.
     */
    public WMPromotionObject mPromo = null;
    /**
     * Spotlight view placed over the target of a paused automated step; clearOverlay removes it
     * and resets this field.
     */
    public SpotlightView overlay2 = null;
    /**
     * Zero-based step chosen by the user, or null to start at the campaign's default step.
     * startPreview reads it, and the Refresh menu label shows it one-based.
     */
    public Integer selectedStepIndex = null;
    /**
     * Set by the AutoSteps mode dialog. Choice 0 sets it false and choice 1 sets it true, and
     * startPreview copies it into the pressed flag of every automated step's config.
     */
    public boolean autoSteps = false;
    /**
     * Step toolbar used for campaigns with mCls 3. While it is open, the bubble is set to the
     * default state instead of a promotion bubble.
     */
    public BaseView previewToolbar;

    /**
     * Resumes a walkthrough at stepIndex. It makes the promotion current in the shared state and
     * starts it directly, without reloading from the server. The toolbar is built only when isSWT
     * holds and a current activity exists.
     */
    public PromotionPreviewActivity(SdkContext context, WMPromotion steps, int stepIndex) {
        this(context);
        mPromo = steps;
        Activity currentActivity = AppInspector.getInstance().findCurrentActivity();
        if (steps.isSWT() && mPromo != null && currentActivity != null) {
            previewToolbar = new PreviewToolbar(currentActivity, mPromo, this, isWalkthroughActive());
        }
        PromotionDataManager dataManager = PromotionDataManager.instance;
        dataManager.promoState.addPromotion(steps);
        dataManager.promoState.setCurrentPromotion(steps);
        PromotionManager2.getInstance().startWalkthrough(steps, stepIndex);
    }

    /**
     * Starts a fresh preview. It shows the idle bubble, then loadCampaign(true) fetches the server
     * copy and, if the campaign has auto steps, asks for the AutoSteps mode first.
     */
    public PromotionPreviewActivity(SdkContext context, WMPromotion steps) {
        super(context);
        mPromo = steps;
        setCurrentStep(new IdleBubbleState());
        loadCampaign(true);
    }

    /**
     * Bare presenter with no campaign, used after returning to the campaign list. Because mPromo
     * stays null, a later load result starts nothing.
     */
    public PromotionPreviewActivity(SdkContext context) {
        super(context);
    }

    @Override
    public boolean dismissPanelIfOpen() {
        if (previewToolbar != null && previewToolbar.open) {
            previewToolbar.dismiss(true);
            return true;
        }
        return super.dismissPanelIfOpen();
    }

    @Override
    public void register() {
        super.register();

        if (getPresenter() != null) {
            getPresenter().bubbleListener = this;
            Activity current = AppInspector.getInstance().findCurrentActivity();
            // On the campaigns list screen, the bubble keeps whatever state the superclass set.
            if (mPromo != null && !(current instanceof WMPromotionsActivity)) {
                setCurrentStep(new PromoBubbleState(null));
            }
        }
        previewState = AppInspector.getInstance().remoteConfig;

        // The language fields are refreshed only when remote configuration exists; otherwise their
        // previous values stay.
        if (previewState != null) {
            language = UserData.getInstance().language;
            // The language list is dropped here and refilled the next time the language dialog
            // receives the server list.
            languageMap = null;
            languageId = UserData.getInstance().deviceInfoCache;
        }
    }

    @Override
    public void unregister() {
        super.unregister();
        clearOverlay();
        // Null until translations were loaded; a throw here would keep this presenter current.
        if (LanguageTranslator.getInstance().translations != null) {
            LanguageTranslator.getInstance().translations.clear();
        }
    }

    /**
     * A second call does nothing because the field is nulled after removal. loadCampaign and the
     * spotlight touch handler both depend on this.
     */
    public final void clearOverlay() {
        if (overlay2 != null) {
            WindowViewUtils.removeFromDecor(overlay2);
            overlay2 = null;
        }
    }

    /**
     * Stops what is playing and shows the campaign list bubble. It then reloads all promotions (a
     * null id) and the session's labels. On success it opens the campaigns screen and swaps this
     * presenter for a bare one.
     */
    public final void goBackToCampaigns() {
        dismissAllCampaigns();
        setCurrentStep(new BubbleStateFactory.CampaignListBubbleState());
        // Without a host there is no session, so nothing is loaded and only the bubble changes.
        if (host != null) {
            ApiUploader promotionsLoader = new ApiUploader();
            promotionsLoader.loadPromotions(null, ((SessionInfo) host.sessionInfo).getSessionId(), ((SessionInfo) host.sessionInfo).token, new ApiUploader.CampaignsListCallback() {
                @Override
                public void onLoaded(ArrayList<WMPromotionObject> promotions) {
                    // The repository list is replaced as a whole before the campaigns screen is
                    // opened.
                    PromotionRepository.getInstance().promotions = promotions;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Activity curr = AppInspector.getInstance().findCurrentActivity();
                            boolean isAllowToEdit = ((SessionInfo) host.sessionInfo).canEditContent();
                            if (curr != null) {
                                Intent intent = new Intent(curr, WMPromotionsActivity.class);
                                intent.putExtra("activity_state", 1);
                                // is_allow_to_edit carries the session's canEditContent result to
                                // the campaigns screen.
                                intent.putExtra("is_allow_to_edit", isAllowToEdit);
                                curr.startActivity(intent);
                            }

                            // The replacement happens even when no activity was found, so the
                            // presenter still leaves preview mode.
                            replaceCurrent(new PromotionPreviewActivity(host));
                        }
                    });

                }

                @Override
                public void onError(Error error) {
                    try {
                        // A 403 message shows no dialog.
                        if (error == null || error.getMessage() == null || !"403".equals(error.getMessage())) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    showErrorDialog(PromotionPreviewActivity.this, "Failed to get campaigns");
                                }
                            });
                        }
                    } catch (Exception e) {
                        SynoTorLog.error("failed to handle with onCampaignsErrorResponse " + e.getMessage());
                    }
                }
            });

            // Labels load alongside the promotions. A failure is ignored and leaves the previous
            // labels in place.
            promotionsLoader.loadLabels(((SessionInfo) host.sessionInfo).getSessionId(), ((SessionInfo) host.sessionInfo).token, new ApiUploader.PromotionsListCallback() {
                @Override
                public void onLoaded(ArrayList<CustomLabel> labels) {
                    PromotionRepository.getInstance().pendingEvents = labels;
                }

                @Override
                public void onError() {

                }
            });
        }
    }

    public final boolean isWalkthroughActive() {
        // Returns true only when all of these hold: the session can edit, the campaign is a
        // walkthrough that is not standalone, and remote configuration is loaded. It must also not
        // be playing while approval is enabled or access is partial. Example: with approval
        // enabled and mIsActive true, the result is false; with full access, approval off and
        // playing, it is true. Any exception, such as a missing host, yields false.
        try {
            return ((SessionInfo) host.sessionInfo).canEditContent() && mPromo != null && mPromo.isWalkthrough() && !mPromo.mPromotionEventsData.isStandalone() && previewState != null && !((previewState.accountApprovalEnabled || !((SessionInfo) host.sessionInfo).hasFullAccess()) && isWalkthroughPlaying());
        } catch (Exception e) {
            SynoTorLog.error(e.getLocalizedMessage());
            return false;
        }

    }

    public final boolean canEditWalkthrough() {
        // Evaluates the same expression as isWalkthroughActive. It gates the Edit Walk-Thru and Go
        // to Step menu items and the Capture and Edit buttons in the step-error dialogs.
        try {
            return ((SessionInfo) host.sessionInfo).canEditContent() && mPromo != null && mPromo.isWalkthrough() && !mPromo.mPromotionEventsData.isStandalone() && previewState != null && !((previewState.accountApprovalEnabled || !((SessionInfo) host.sessionInfo).hasFullAccess()) && isWalkthroughPlaying());
        } catch (Exception e) {
            SynoTorLog.error(e.getLocalizedMessage());
            return false;
        }
    }

    public final boolean isWalkthroughPlaying() {
        // When mIsActive is true the walkthrough counts as live, and editing first shows the
        // published warning.
        try {
            return mPromo != null && mPromo.isWalkthrough() && mPromo.mIsActive;
        } catch (Exception e) {
            SynoTorLog.error(e.getLocalizedMessage());
            return false;
        }
    }

    public final void refreshCampaign() {
        // When multi-language is enabled and a URL or id is known, translations are fetched first.
        // The campaign reloads from both the success and the error callback, so a failed fetch
        // still refreshes with the old texts. The URL takes precedence over the id. Every other
        // path, including an exception, reloads immediately with autoPlay true.
        try {
            if (previewState != null && previewState.multiLanguageEnabled && (!TextUtils.isEmpty(languageUrl) || !TextUtils.isEmpty(languageId))) {
                ResponseCallback callback = new ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject data, Map<String, List<String>> requestHeaderFields) {
                        SynoTorLog.debug("Fetching multi language map - httpCallCompletedWithOk");
                        if (data != null) {
                            LanguageTranslator.getInstance().loadLanguageMaps(data);
                        }
                        loadCampaign(true);
                    }

                    @Override
                    public void onError(JSONObject errorData, Error error) {
                        SynoTorLog.error("Fetching multi language map - httpCallCompletedWithError");
                        loadCampaign(true);
                    }
                };
                if (!TextUtils.isEmpty(languageUrl)) {
                    ApiManager.getInstance().fetchUrl(null, languageUrl, true, callback);
                } else if (!TextUtils.isEmpty(languageId)) {
                    ApiManager.getInstance().getTranslations(languageId, callback);
                }
            } else {
                loadCampaign(true);
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to get language anf refresh campaign");
            loadCampaign(true);
        }
    }

    /**
     * Stops current campaigns and the spotlight, shows the loader, and requests the campaign by id
     * (all campaigns when mPromo is null). On success, the matching server copy replaces mPromo
     * and the repository entry. After success or a non-403 error the preview restarts, asking for
     * the AutoSteps mode only when autoPlay is true and the campaign has auto steps.
     */
    public final void loadCampaign(final boolean autoPlay) {
        dismissAllCampaigns();
        clearOverlay();
        ApiUploader promotionsLoader = new ApiUploader();
        // Posted so the loader appears on the main thread even when loadCampaign is called from a
        // network callback, as refreshCampaign does.
        new Handler(Looper.getMainLooper()).post(new CampaignPresenter.LoadingRunnable());
        promotionsLoader.loadPromotions(mPromo != null ? mPromo.mPromotionId : null, ((SessionInfo) host.sessionInfo).getSessionId(), ((SessionInfo) host.sessionInfo).token, new ApiUploader.CampaignsListCallback() {
            @Override
            public void onLoaded(ArrayList<WMPromotionObject> promotions) {
                hideLoader();
                // The loop stops at the first id match. With no match, mPromo keeps the old object
                // and the preview replays it.
                for (WMPromotionObject promotion : promotions) {
                    if (mPromo != null && promotion.mPromotionId.equals(mPromo.mPromotionId)) {
                        PromotionRepository.getInstance().replacePromotion(promotion);
                        mPromo = promotion;
                        break;
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mPromo != null) {
                            if (mPromo.isCampaignHasAutoSteps() && autoPlay) {
                                showPreviewModeDialog(PromotionPreviewActivity.this, true);
                            } else {
                                startPreview(PromotionPreviewActivity.this, mPromo, true);
                            }
                        }
                    }
                });

            }

            @Override
            public void onError(Error error) {
                // The loader is hidden first, so an error path never leaves it showing.
                hideLoader();
                try {
                    // An error whose message is 403 is dropped silently after the preview state
                    // is cleared.
                    if (error == null || error.getMessage() == null || !"403".equals(error.getMessage())) {
                        Activity activity = AppInspector.getInstance().findCurrentActivity();
                        if (activity != null) {
                            // The toast appears, then the old mPromo is replayed, so a failed
                            // refresh keeps the preview running.
                            activity.runOnUiThread(new RefreshFailToast());
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (mPromo != null) {
                                    if (mPromo.isCampaignHasAutoSteps() && autoPlay) {
                                        showPreviewModeDialog(PromotionPreviewActivity.this, true);
                                    } else {
                                        startPreview(PromotionPreviewActivity.this, mPromo, true);
                                    }
                                }
                            }
                        });

                    }
                } catch (Exception e) {
                    SynoTorLog.error("failed to handle with onCampaignsErrorResponse " + e.getMessage());
                }

            }
        });
    }

    /**
     * Uses the application context, so the toast does not depend on which activity was current at
     * the failure.
     */
    static class RefreshFailToast implements Runnable {
        @Override
        public void run() {
            Toast.makeText(ApplicationHolder.getApplication(), "Failed to refresh campaign", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStepCleared(Integer step) {
        openStepDialog();
    }

    /**
     * Chooses the edit entry point. A playing walkthrough shows the published warning, a session
     * not yet marked loggedIn shows the caution warning, and otherwise the edit dialog opens
     * directly. Both warnings lead on to openStepDialogFor.
     */
    public final void openStepDialog() {
        final Activity activity = AppInspector.getInstance().findCurrentActivity();
        if (activity == null) {
            return;
        }
        if (isWalkthroughPlaying()) {
            showPublishedWarning(activity);
        } else if (!((SessionInfo) host.sessionInfo).loggedIn) {
            showEditWarning(activity);
        } else {
            openStepDialogFor(activity);
        }
    }

    @Override
    public void onStepSelected(Integer step) {
        selectedStepIndex = step;
        refreshCampaign();
    }

    @Override
    public void onFinished(WMPromotion promotion, String deeplink) {
        try {
            if (promotion.countEditedSteps() == 0) {
                if (!TextUtils.isEmpty(deeplink)) {
                    PromotionManager2.getInstance().handleDeepLink(deeplink, promotion);
                } else {
                    PromotionManager2.getInstance().onPromotionFinished((WMPromotionObject) promotion);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("Failed to handle post actions: " + e.getMessage());
        }
    }

    @Override
    public void onDismissed(WMPromotion promotion) {

    }

    @Override
    public void onPromotionShown(WMPromotion promotion) {

    }

    @Override
    public void onStart(WMPromotion promotion) {

    }

    @Override
    public void onStepShown(WMPromotion promotion) {
        // Built before posting so the runnable captures this step's state. The fourth argument is
        // the slot that startPreview fills with autoPlay.
        final PromotionState data = new PromotionState(promotion, false, isPreviewable(promotion), false);
        if (previewToolbar != null && previewToolbar instanceof PreviewToolbar) {
            PromotionStep step = promotion.getCurrentStep();
            if (step != null) {
                ((PreviewToolbar) previewToolbar).scrollToCell(step.stepUuid);
            }
        }
        // The toolbar's open state is checked now and again inside the runnable, since it can
        // change in between.
        if (previewToolbar == null || !previewToolbar.open) {
            setCurrentStep(new BubbleStateFactory.StepBubbleState(false));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BubbleStateHandler mBubble = previewToolbar != null && previewToolbar.open ? BubbleStateFactory.createDefault() : new PromoBubbleState(data);
                setCurrentStep(mBubble);
            }
        });
    }

    /**
     * Returns false for null, or when either this promotion or mPromo has mCls 3. Example: if
     * mPromo has mCls 3, no promotion is previewable.
     */
    public final boolean isPreviewable(WMPromotion promotion) {
        return promotion != null && promotion.mCls != 3 && (mPromo == null || mPromo.mCls != 3);
    }

    @Override
    public void onReady() {
        WMPromotionObject current = PromotionManager2.getInstance().currentPromotion;
        if (current != null && current.isWalkthrough()) {
            WMPromotion promo = (WMPromotion) current;
            PromotionState data = new PromotionState(promo, true, isPreviewable(promo), false);
            setCurrentStep(new PromoBubbleState(data));
        }
    }

    @Override
    public void onStartCapture() {
        setCurrentStep(previewToolbar != null && previewToolbar.open ? BubbleStateFactory.createDefault() : new PromoBubbleState(null));
    }

    @Override
    public void onStepChanged(WMPromotion promotion, PromotionStep oldStep, PromotionStep step, ViewElementRef targetView) {
        final Activity activity = AppInspector.getInstance().findCurrentActivity();
        if (targetView == null || activity == null) {
            return;
        }
        try {
            if (step.isAutomationEnabled() && step.isAutomationPaused()) {
                // rect holds the target in screen coordinates. It comes from the captured
                // descriptor frame when the target reports visible, otherwise from the live view's
                // visible rect, and stays empty when neither source exists.
                final Rect rect = new Rect();
                if (targetView.isVisible()) {
                    ElementInfo stepInfo = targetView.step;
                    if (stepInfo != null) {
                        CaptureTask captureTask = stepInfo.captureTask;
                        if (captureTask != null) {
                            ElementDescriptor descriptor = captureTask.descriptor;
                            if (descriptor != null) {
                                descriptor.frame.round(rect);
                            }
                        }
                    }
                } else if (targetView.getView() != null) {
                    targetView.getView().getGlobalVisibleRect(rect);
                }

                // When a popup window is on top, the overlay goes into the popup root, and rect is
                // shifted into that window's coordinates.
                final boolean hasPopup = WindowViewUtils.hasPopupRoot();
                final ViewGroup parent;
                if (hasPopup && targetView.getView() != null) {
                    parent = (ViewGroup) WindowViewUtils.getTopPopupRoot();
                    View decor = WindowViewUtils.getRootBelowDecor(targetView.getView());
                    // Example: a target at left 300, in a window whose root sits at x 100, ends up
                    // at left 200.
                    int[] locs = new int[2];
                    decor.getLocationInWindow(locs);
                    rect.left -= locs[0];
                    rect.right -= locs[0];
                    rect.top -= locs[1];
                    rect.bottom -= locs[1];
                    overlay2 = new SpotlightView(activity, rect, decor.getWidth(), decor.getHeight(), null, true);
                    overlay2.setLayoutParams(new RelativeLayout.LayoutParams(decor.getWidth(), decor.getHeight()));
                } else {
                    // Otherwise the overlay covers the activity's decor root at full size; if that
                    // root is missing, no new overlay is created.
                    parent = (ViewGroup) WindowViewUtils.getDecorRootView(activity);
                    if (parent != null) {
                        overlay2 = new SpotlightView(activity, rect, parent.getWidth(), parent.getHeight(), null, true);
                    }

                }

                // Adding the view is posted to the main thread, while the touch listener below is
                // attached immediately, before the posted add runs.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (parent != null) {
                                parent.addView(overlay2);
                            }
                        } catch (Exception e) {
                            SynoTorLog.error("failed to add view " + e.getMessage());
                        }

                    }
                });

                if (overlay2 != null) {
                    // Touches on the target advance the walkthrough; touches elsewhere are consumed
                    overlay2.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent motionEvent) {
                            // Raw coordinates are screen-based, which matches rect in the normal
                            // case. With a popup, the view-local coordinates are also checked,
                            // since rect was shifted into popup coordinates.
                            if (!rect.contains((int) motionEvent.getRawX(), (int) motionEvent.getRawY())
                                    && (!hasPopup || !rect.contains((int) motionEvent.getX(), (int) motionEvent.getY()))) {
                                return true;
                            }
                            clearOverlay();
                            PromotionEventBus walkthroughPlayer = PromotionManager2.getInstance().walkthroughPlayer;
                            if (walkthroughPlayer != null) {
                                walkthroughPlayer.advance();
                            }
                            // Returning false leaves the touch unconsumed once the overlay is
                            // gone.
                            return false;
                        }
                    });
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    /**
     * Replaces the picker's private divider field with a blue ColorDrawable and redraws it. If the
     * field is absent, the exception is logged and the picker keeps its default divider. The loop
     * repeats this once per child view of the picker.
     */
    public final void tintPickerDivider(NumberPicker picker) {
        int count = picker.getChildCount();
        for (int i = 0; i < count; i++) {
            try {
                // The divider drawable is only reachable through reflection
                Field field = picker.getClass().getDeclaredField("mSelectionDivider");
                field.setAccessible(true);
                field.set(picker, new ColorDrawable(Color.parseColor(ThemeConstants.colorBlue)));
                picker.invalidate();
            } catch (Exception e) {
                SynoTorLog.error("Error while trying to access mSelectionDivider via Reflection. error: %s", e.getMessage());
            }
        }
    }

    @Override
    public void onBroadcastEvent2(String event, Bundle messageData) {
        super.onBroadcastEvent2(event, messageData);
        try {
            switch (event) {
                case "synotor.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":
                    replaceCurrent(new PowerModeMenu(host));
                    break;
                case "synotor.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (previewToolbar != null) {
                                    if (mPromo != null && mPromo.mCls == 3) {
                                        previewToolbar.refresh();
                                    }
                                }
                            } catch (Exception e) {
                                SynoTorLog.error(e.getMessage());
                            }
                        }
                    });
                    break;
                // An empty id returns before anything changes. Walkthroughs register this
                // presenter as their listener and get a promotion bubble; other promotions, or an
                // unknown id, get a bubble without state.
                case "synotor.sdk.KEY_SHOUTOUT_STARTED": {
                    String promotionId = messageData.getString("synotor.sdk.PROMOTION_ID");
                    if (TextUtils.isEmpty(promotionId)) return;
                    BubbleStateHandler mBubble;
                    final WMPromotionObject promotion = PromotionRepository.getInstance().findPromotionById(promotionId);
                    if (promotion != null && promotion.isWalkthrough()) {
                        if (previewToolbar != null && previewToolbar instanceof PreviewToolbar && promotion instanceof WMPromotion) {
                            PromotionStep step = ((WMPromotion) promotion).getCurrentStep();
                            if (step != null) {
                                ((PreviewToolbar) previewToolbar).scrollToCell(step.stepUuid);
                            }
                        }
                        PromotionManager2.getInstance().addWalkthroughListener(this);
                        // The cast assumes every walkthrough is a WMPromotion.
                        PromotionState data = new PromotionState((WMPromotion) promotion, false, isPreviewable((WMPromotion) promotion), true);
                        mBubble = previewToolbar != null && previewToolbar.open ? BubbleStateFactory.createDefault() : new PromoBubbleState(data);
                    } else {
                        mBubble = previewToolbar != null && previewToolbar.open ? BubbleStateFactory.createDefault() : new PromoBubbleState(null);
                    }
                    setCurrentStep(mBubble);
                    // A standalone promotion is linked to the toolbar on the main thread, after
                    // the bubble is set.
                    if (promotion != null && promotion.mPromotionEventsData.isStandalone() && previewToolbar != null && previewToolbar instanceof PreviewToolbar) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ((PreviewToolbar) previewToolbar).setConnectedPromotion(promotion);
                                } catch (Exception e) {
                                    SynoTorLog.error("failed to setConnectedPromotion " + e.getMessage());
                                }

                            }
                        });
                    }
                    break;
                }
                case "synotor.sdk.IS_APP_FOREGROUND": {
                    // A missing flag counts as foreground, so only an explicit false pauses an
                    // open toolbar.
                    final boolean foreground = messageData.getBoolean("synotor.sdk.IS_APP_FOREGROUND", true);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!foreground && previewToolbar != null && previewToolbar.open) {
                                previewToolbar.pause();
                            }
                        }
                    });

                    break;
                }
                case "synotor.sdk.BUS_KEY_PROMOTION_CHOSEN": {
                    final String[] promotionIds = messageData.getStringArray("promotions");
                    final long[] goalsIds = messageData.getLongArray("goals");
                    // With state 1 the single chosen campaign is previewed; with state 2 the
                    // chosen campaigns and goals are stored for simulate mode. Any other value
                    // does nothing.
                    final int state = messageData.getInt("state");

                    if (state == 1) {
                        // In state 1, more than one id, no ids, or no repository list means
                        // nothing happens.
                        if (promotionIds != null && promotionIds.length == 1 && PromotionRepository.getInstance().promotions != null) {
                            setCurrentStep(new IdleBubbleState());
                            // The id is looked up after the 500 ms delay. If it is not found,
                            // mPromo becomes null and nothing starts.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mPromo = PromotionRepository.getInstance().findPromotionById(promotionIds[0]);
                                    if (mPromo != null) {
                                        if (mPromo.isCampaignHasAutoSteps()) {
                                            showPreviewModeDialog(PromotionPreviewActivity.this, false);
                                        } else {
                                            startPreview(PromotionPreviewActivity.this, mPromo, false);
                                        }
                                    }
                                }
                            }, 500L);
                        }
                    } else if (state == 2) {
                        TaskExecutors.executeDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Each id is followed by a comma, so ids a and b are stored as
                                // "a,b,"; goal ids are joined the same way.
                                StringBuilder promotionIdsBuilder = new StringBuilder();
                                if (promotionIds != null) {
                                    for (String id : promotionIds) {
                                        promotionIdsBuilder.append(id).append(",");
                                    }
                                }
                                String promotions = promotionIdsBuilder.toString();
                                PromoStore promoStore = PromoStore.getInstance();
                                promoStore.prefsHelper.putPreference(promoStore.prefsName, "POWER_MODE_SIMULATE_PROMOTIONS", promotions);
                                StringBuilder goalIdsBuilder = new StringBuilder();
                                if (goalsIds != null) {
                                    for (long id : goalsIds) {
                                        goalIdsBuilder.append(id).append(",");
                                    }
                                }
                                String goals = goalIdsBuilder.toString();
                                PromoStore goalsStore = PromoStore.getInstance();
                                goalsStore.prefsHelper.putPreference(goalsStore.prefsName, "POWER_MODE_SIMULATE_GOALS_IDS", goals);

                                // The dialog appears only after both preferences are written, so
                                // both are saved before the user can trigger a restart.
                                showAreYouSureDialog();
                            }
                        }, 500L);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    /**
     * Offers a fresh simulated identity or the user's own history; Cancel clears the stored
     * simulate lists and returns to the main menu. The builder is filled here and shown on the
     * main thread.
     */
    private void showAreYouSureDialog() {
        try {
            Activity activity = AppInspector.getInstance().findCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConstants.dialogAlertTheme);
            String[] actions = new String[]{"Simulate as new user", "Simulate my past activity"};
            SimulateClickListener simulateClickListener = new SimulateClickListener(this);
            builder.setItems(actions, simulateClickListener);
            SimulateCancelListener simulateCancelListener = new SimulateCancelListener(this);
            builder.setNegativeButton("Cancel", simulateCancelListener);
            new Handler(Looper.getMainLooper()).post(new ShowSimulateNoticeRunnable(this, builder));
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    /**
     * Uses the message as the dialog title and shows it through the owner's styled dialog. The
     * builder is made with whatever activity is current at call time.
     */
    public static void showErrorDialog(PromotionPreviewActivity owner, String message) {
        Activity activity = AppInspector.getInstance().findCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConstants.dialogAlertTheme);
        builder.setTitle(message);
        DismissClickListener dismissClickListener = new DismissClickListener();
        builder.setNegativeButton("OK", dismissClickListener);
        owner.showStyledDialog(builder, null, null, Color.BLACK);
    }

    /**
     * The builder is created now, against the current activity, and filled once the language list
     * arrives. Errors are logged with an empty message.
     */
    public final void showLanguageDialog() {
        try {
            Activity activity = AppInspector.getInstance().findCurrentActivity();
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConstants.dialogAlertTheme);
            new ApiUploader().loadLanguages(((SessionInfo) host.sessionInfo).getSessionId(), ((SessionInfo) host.sessionInfo).token, new LanguageCallback(this, builder));
        } catch (Exception e) {
            SynoTorLog.error("");
        }
    }

    /**
     * Carries the owner and the builder from the request to the main-thread runnable that fills
     * the dialog.
     */
    static class LanguageCallback implements ApiUploader.LanguagesCallback {
        final PromotionPreviewActivity owner;
        private final AlertDialog.Builder builder;

        LanguageCallback(PromotionPreviewActivity owner, AlertDialog.Builder builder) {
            this.owner = owner;
            this.builder = builder;
        }

        @Override
        public void onLanguagesLoaded(HashMap languages) {
            new Handler(Looper.getMainLooper()).post(new LanguageListRunnable(this, languages));
        }
    }

    /**
     * Replaces the owner's language map with the server list and shows one item per language,
     * tinting the current language blue.
     */
    static class LanguageListRunnable implements Runnable {
        private final LanguageCallback callback;
        private final HashMap languages;

        LanguageListRunnable(LanguageCallback callback, HashMap languages) {
            this.callback = callback;
            this.languages = languages;
        }

        @Override
        public void run() {
            final PromotionPreviewActivity owner = callback.owner;
            owner.languageMap = languages;
            // Item order follows the map's key iteration order. The click handler maps an index
            // back through items rather than the map, so the two always agree.
            final SpannableString[] items = new SpannableString[owner.languageMap.size()];
            int index = 0;
            for (String key : owner.languageMap.keySet()) {
                items[index] = new SpannableString(key);
                if (key.equals(owner.language)) {
                    items[index].setSpan(new ForegroundColorSpan(Color.parseColor(ThemeConstants.colorBlue)), 0, items[index].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                index++;
            }

            AlertDialog.Builder builder = callback.builder;
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    try {
                        HashMap<String, String> map = owner.languageMap;
                        if (map != null) {
                            // The URL is looked up by the clicked label. The language name is
                            // stored even when no URL exists, but only a URL triggers a fetch and
                            // reload.
                            owner.languageUrl = map.get(items[item].toString());
                            owner.language = items[item].toString();
                            if (owner.languageUrl != null) {
                                ApiManager.getInstance().fetchUrl(null, owner.languageUrl, true, new ResponseCallback() {
                                    @Override
                                    public void onError(JSONObject data, Error error) {
                                        SynoTorLog.error("Fetching multi language map - httpCallCompletedWithError");

                                    }

                                    @Override
                                    public void onResponse(JSONObject data, Map<String, List<String>> headersMap) {
                                        SynoTorLog.debug("Fetching multi language map - httpCallCompletedWithOk");
                                        if (data != null) {
                                            LanguageTranslator.getInstance().loadLanguageMaps(data);
                                        }
                                        // Reloading with autoPlay false starts the preview
                                        // directly, without asking for the AutoSteps mode again.
                                        owner.loadCampaign(false);
                                    }
                                });
                            }
                        }
                        // The dialog closes as soon as the fetch starts, without waiting for the
                        // reply.
                        dialog.dismiss();
                    } catch (Exception e) {
                        SynoTorLog.error(e.getMessage());
                    }

                }
            };

            builder.setItems(items, onClickListener);
            DismissLanguageListener dismissLanguageListener = new DismissLanguageListener();
            builder.setNegativeButton("Cancel", dismissLanguageListener);
            owner.showStyledDialog(builder, "Change Language", null, Color.BLACK);

        }
    }

    static class DismissLanguageListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClose() {
        final Activity activity = AppInspector.getInstance().findCurrentActivity();
        if (activity instanceof WMPromotionsActivity || (activity == null)) {
            return;
        }
        if (mPromo != null && mPromo.mCls == 3 && isDirectionAllowed()) {
            setCurrentStep(BubbleStateFactory.createDefault());
            if (previewToolbar == null) {
                // This toolbar is built with the canEditContent result, whereas startPreview
                // passes isWalkthroughActive.
                previewToolbar = new PreviewToolbar(activity, mPromo, this, ((SessionInfo) host.sessionInfo).canEditContent());
            }
            previewToolbar.show();
            return;
        }
        try {

            Activity activity1 = AppInspector.getInstance().findCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity1, ThemeConstants.dialogAlertTheme);
            if (previewState != null && previewState.multiLanguageEnabled) {
                // Example: selectedStepIndex 2 produces the label "Refresh Campaign (step 3)",
                // which ActionClickListener matches by prefix.
                menuItems = new String[]{"Edit Walk-Thru", "Refresh Campaign" + (selectedStepIndex != null ? (" (step " + (selectedStepIndex + 1) + ")") : ""), "Go to Step", "Change Language", "Preview Another Campaign", "Stop Preview"};

            } else {
                menuItems = new String[]{"Edit Walk-Thru", "Refresh Campaign" + (selectedStepIndex != null ? (" (step " + (selectedStepIndex + 1) + ")") : ""), "Go to Step", "Preview Another Campaign", "Stop Preview"};
            }
            // Without edit rights, the Edit and Go to Step items are removed, leaving three or
            // four items.
            if (!canEditWalkthrough()) {
                if (previewState != null && previewState.multiLanguageEnabled) {
                    menuItems = new String[]{"Refresh Campaign" + (selectedStepIndex != null ? (" (step " + (selectedStepIndex + 1) + ")") : ""), "Change Language", "Preview Another Campaign", "Stop Preview"};

                } else {
                    menuItems = new String[]{"Refresh Campaign" + (selectedStepIndex != null ? (" (step " + (selectedStepIndex + 1) + ")") : ""), "Preview Another Campaign", "Stop Preview"};
                }
            }

            ActionClickListener actionClickListener = new ActionClickListener(this);
            builder.setItems(menuItems, actionClickListener);
            CancelClickListener cancelClickListener = new CancelClickListener();
            builder.setNegativeButton("Cancel", cancelClickListener);
            // The subtitle is the quoted campaign name, followed by the step position for
            // walkthroughs.
            showStyledDialog(builder, "Preview", mPromo != null ? describePromotion(mPromo) : "", Color.BLACK);
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    /**
     * Resolves the clicked index through owner.menuItems, so the labels matched here must be the
     * ones onClose builds.
     */
    static class ActionClickListener implements DialogInterface.OnClickListener {
        private final PromotionPreviewActivity owner;

        ActionClickListener(PromotionPreviewActivity owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int item) {
            try {
                if (owner.menuItems != null) {
                    switch (owner.menuItems[item]) {
                        case "Preview Another Campaign":
                            SynoTorLog.debug("showSelectAdminActionDialog - Back to Campaigns");
                            owner.goBackToCampaigns();
                            break;
                        case "Edit Walk-Thru":
                            owner.openStepDialog();
                            break;
                        case "Go to Step":
                            showGoToStepDialog(owner);
                            break;
                        case "Change Language":
                            SynoTorLog.debug("Change Language");
                            owner.showLanguageDialog();
                            break;
                        // The refresh label can carry a step suffix that an exact match would
                        // miss, so the prefix check below handles refresh in both forms.
                        case "Refresh Campaign":
                            break;
                        // Stop Preview clears campaigns and any open panel before switching to the
                        // main menu presenter.
                        case "Stop Preview":
                            SynoTorLog.debug("Stop preview");
                            owner.dismissAllCampaigns();
                            owner.dismissPanelIfOpen();
                            owner.replaceCurrent(new PowerModeMenu(owner.host));
                            break;
                    }
                    if (owner.menuItems[item].startsWith("Refresh Campaign")) {
                        SynoTorLog.debug("showSelectAdminActionDialog - Refresh campaign");
                        owner.refreshCampaign();
                    }
                }

                dialog.dismiss();
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }
        }
    }

    static class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    }

    /**
     * Makes the same three-way choice as openStepDialog, but against the activity that was current
     * when the error dialog was built.
     */
    static class EditWalkthroughListener implements DialogInterface.OnClickListener {
        private final Context context;
        private final PromotionPreviewActivity owner;

        EditWalkthroughListener(PromotionPreviewActivity owner, Context context) {
            this.owner = owner;
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            if (owner.isWalkthroughPlaying()) {
                owner.showPublishedWarning(context);
            } else if (!((SessionInfo) owner.host.sessionInfo).loggedIn) {
                owner.showEditWarning(context);
            } else {
                owner.openStepDialogFor(context);
            }
        }
    }

    /**
     * Got it marks the session loggedIn, so later edits skip this warning, and then opens the edit
     * dialog. The dialog has no cancel button.
     */
    public final void showEditWarning(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeConstants.dialogAlertTheme);
        builder.setTitle("Edit with Caution!");
        builder.setMessage("To avoid conflicts, review this Walk-Thru in the console as you edit.");
        DialogInterface.OnClickListener gotItListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    ((SessionInfo) host.sessionInfo).loggedIn = true;
                    dialog.dismiss();
                    openStepDialogFor(context);
                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                }
            }
        };
        builder.setPositiveButton("Got it", gotItListener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(builder);
            }
        });
    }

    /**
     * OK continues to the edit dialog; Cancel only closes the warning.
     */
    public final void showPublishedWarning(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeConstants.dialogAlertTheme);
        builder.setTitle("This Walk-Thru is published.");
        builder.setMessage("Any edits you make to it will be available to end users as soon as you save them here.");

        DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    dialog.dismiss();
                    openStepDialogFor(context);
                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                }
            }
        };
        builder.setPositiveButton("OK", okClick);
        DismissCancelListener cancelClickListener = new DismissCancelListener();
        builder.setNegativeButton("Cancel", cancelClickListener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(builder);
            }
        });
    }

    static class DismissCancelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }
        }
    }

    /**
     * When isSWT holds, editing goes straight to recapturing the current step. Otherwise a menu
     * offers recapture and adding a step before or after; recapture is listed only when
     * isCurrentStepWT holds.
     */
    public final void openStepDialogFor(Context context) {
        if (mPromo == null) {
            return;
        }
        // The cast assumes mPromo is a WMPromotion. currentStepId is the zero-based step used as
        // both source and target.
        int stepIndex = ((WMPromotion) mPromo).currentStepId;

        if (mPromo.isSWT()) {
            if (mPromo != null) {
                dismissAllCampaigns();
                replaceCurrent(new CaptureStepPresenter(host, (WMPromotion) mPromo, stepIndex, stepIndex, 1, null));
            }
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeConstants.dialogAlertTheme);

            final String[] actions = new String[]{"Recapture step", "Add step before", "Add step after"};
            // copyOfRange from 1 to 3 keeps only the two add items; MenuListener shifts the index
            // by one to match.
            builder.setItems(!mPromo.isCurrentStepWT() ? Arrays.copyOfRange(actions, 1, 3) : actions, new MenuListener(this, stepIndex));
            DismissStepListener dismissListener = new DismissStepListener();
            builder.setNegativeButton("Cancel", dismissListener);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showStyledDialog(builder, "Edit", mPromo != null ? describePromotion(mPromo) : "", Color.BLACK);
                }
            });
        }
    }

    /**
     * Maps a menu choice to a capture type and target index: 0 (recapture) is type 1 at stepIndex,
     * 1 (add before) is type 2 at stepIndex, 2 (add after) is type 3 at stepIndex plus 1. Example:
     * in the short menu, index 1 becomes 2, add after. When isSWT holds, the choice is ignored and
     * a recapture of stepIndex starts.
     */
    static class MenuListener implements DialogInterface.OnClickListener {
        private final int stepIndex;
        private final PromotionPreviewActivity owner;

        MenuListener(PromotionPreviewActivity owner, int stepIndex) {
            this.owner = owner;
            this.stepIndex = stepIndex;
        }

        @Override
        public void onClick(DialogInterface dialog, int item) {
            try {
                int to = stepIndex;
                int type = 2;

                if (owner.mPromo != null) {
                    if (!owner.mPromo.isCurrentStepWT()) {
                        item += 1;
                    }
                    switch (item) {
                        case 0:
                            SynoTorLog.debug("Recapture step");
                            type = 1;
                            break;
                        case 1:
                            SynoTorLog.debug("Add step before");
                            break;
                        case 2:
                            SynoTorLog.debug("Add step after");
                            to = stepIndex + 1;
                            type = 3;
                            break;
                        default:
                            // Any other index falls back to type 0.
                            type = 0;
                            break;
                    }
                } else {
                    type = 0;
                }
                dialog.dismiss();
                CaptureStepPresenter captureStep;
                if (owner.mPromo != null) {
                    if (owner.mPromo.isSWT()) {
                        captureStep = new CaptureStepPresenter(owner.host, (WMPromotion) owner.mPromo, stepIndex, stepIndex, 1, null);
                    } else {
                        captureStep = new CaptureStepPresenter(owner.host, (WMPromotion) owner.mPromo, stepIndex, to, type, null);
                    }
                    owner.replaceCurrent(captureStep);
                    owner.dismissAllCampaigns();
                }
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }
        }
    }

    static class DismissStepListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    }

    @Override
    public void onStepCancelled(WMPromotion promotionSteps, final PromotionStep stepWithError) {
        if (stepWithError.isCoverStep() || stepWithError.isStepType4()) {
            return;
        }
        if (stepWithError.stepType == 6) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Activity activity = AppInspector.getInstance().findCurrentActivity();
                    if (activity == null || !(mPromo instanceof WMPromotion)) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConstants.dialogAlertTheme);
                    builder.setTitle("This Step is Pending Capture");
                    PromotionStep step = ((WMPromotion) mPromo).getCurrentStep();
                    if (step != null) {
                        String msg = "Capture an element for the step with text <<" + step.getDisplayText() + ">>";
                        builder.setMessage(msg);
                    }
                    if (canEditWalkthrough()) {
                        // Capture is offered only when both canEditWalkthrough and canEditContent
                        // hold.
                        final int stepIndex = ((WMPromotion) mPromo).currentStepId;
                        if (((SessionInfo) host.sessionInfo).canEditContent()) {
                            CaptureClickListener captureFirstClickListener = new CaptureClickListener(PromotionPreviewActivity.this, stepIndex);
                            builder.setPositiveButton("Capture", captureFirstClickListener);
                        }
                    }
                    IgnoreClickListener ignoreClickListener = new IgnoreClickListener();
                    builder.setNegativeButton("Cancel", ignoreClickListener);
                    showStyledDialog(builder, null, null, Color.BLACK);
                }
            }, 500L);
        } else {
            final Activity activity = AppInspector.getInstance().findCurrentActivity();
            if (activity == null || !(mPromo instanceof WMPromotion)) {
                return;
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConstants.dialogAlertTheme);
            final int stepIndex = ((WMPromotion) mPromo).currentStepId;
            // Example: currentStepId 4 produces the title "Can't Find Step - 5".
            builder.setTitle("Can't Find Step - " + (stepIndex + 1));
            PromotionStep step = ((WMPromotion) mPromo).getCurrentStep();
            if (step != null && step.getElement() != null) {
                // A missing capture task leaves the text part empty, and a missing element leaves
                // the dialog with no message.
                String msg = "Screen: " + step.filterView + "\nText: " +
                        (step.getElement().captureTask != null ? step.getElement().captureTask.text : "");
                builder.setMessage(msg);
            }
            if (canEditWalkthrough()) {
                EditWalkthroughListener editFirstClickListener = new EditWalkthroughListener(PromotionPreviewActivity.this, activity);
                builder.setPositiveButton("Edit Walk-thru", editFirstClickListener);
            }
            OkListener okClickListener = new OkListener();
            builder.setNegativeButton("ok, got it", okClickListener);
            new Handler(Looper.getMainLooper()).post(new ShowBuilderRunnable(this, builder));
        }
    }

    /**
     * Recaptures the step that was current when the dialog was built, using capture type 1, the
     * same type MenuListener uses for recapture.
     */
    static class CaptureClickListener implements DialogInterface.OnClickListener {
        private final int stepIndex;
        private final PromotionPreviewActivity owner;

        CaptureClickListener(PromotionPreviewActivity owner, int stepIndex) {
            this.owner = owner;
            this.stepIndex = stepIndex;
        }

        @Override
        public void onClick(DialogInterface dialog, int item) {
            dialog.dismiss();
            if (owner.mPromo != null) {
                owner.replaceCurrent(new CaptureStepPresenter(owner.host, (WMPromotion) owner.mPromo, stepIndex, stepIndex, 1, null));
                owner.dismissAllCampaigns();
            }
        }
    }

    /**
     * Empty handler; the standard dialog button behavior closes the dialog.
     */
    static class OkListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {

        }
    }

    /**
     * Empty handler; the standard dialog button behavior closes the dialog.
     */
    static class IgnoreClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {

        }
    }

    /**
     * Builds the dialog subtitle. Example: a walkthrough named Intro on its third of seven steps
     * gives "Intro" (3/7) with a trailing space. An exception returns whatever was appended so
     * far, at least the opening quote.
     */
    public final String describePromotion(WMPromotionObject promotion) {
        StringBuilder message = new StringBuilder("\"");
        try {
            message.append(promotion.mName).append("\"");
            if (promotion.isWalkthrough()) {
                WMPromotion promo = (WMPromotion) promotion;
                message.append(" (").append(promo.currentStepId + 1).append("/").append(promo.getStepCount()).append(") ");
            }

        } catch (Exception e) {

            SynoTorLog.error(e.getMessage());
        }
        return message.toString();
    }

    /**
     * Choice 0 stores a new random simulate device id and restarts after 150 ms. Choice 1 restarts
     * at once with the existing identity; when a launch intent exists, that restart exits the
     * process before the dismiss line is reached.
     */
    static class SimulateClickListener implements DialogInterface.OnClickListener {
        private final PromotionPreviewActivity owner;

        SimulateClickListener(PromotionPreviewActivity owner) {

            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            switch (id) {
                case 0:
                    SynoTorLog.debug("Simulate as new user");
                    // Each time choice 0 is picked, a new random id replaces the stored one.
                    String simulateId = "simulate_" + UUID.randomUUID().toString();
                    PromoStore promoStore = PromoStore.getInstance();
                    promoStore.prefsHelper.putPreference(promoStore.prefsName, "POWER_MODE_SIMULATE_DEVICE_ID", simulateId);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            restartForSimulate(owner, AppInspector.getInstance().findCurrentActivity());
                        }
                    }, 150L);
                    break;
                case 1:
                    SynoTorLog.debug("Simulate my past activity");
                    restartForSimulate(owner, AppInspector.getInstance().findCurrentActivity());
                    break;
            }
            dialog.dismiss();
        }
    }

    /**
     * Undoes what BUS_KEY_PROMOTION_CHOSEN stored in state 2: it removes both id lists and the
     * goal names, then returns to the main menu.
     */
    static class SimulateCancelListener implements DialogInterface.OnClickListener {
        private final PromotionPreviewActivity owner;

        SimulateCancelListener(PromotionPreviewActivity owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            PromoStore promoStore = PromoStore.getInstance();
            promoStore.prefsHelper.removePreference(promoStore.prefsName, "POWER_MODE_SIMULATE_PROMOTIONS");
            promoStore.prefsHelper.removePreference(promoStore.prefsName, "POWER_MODE_SIMULATE_GOALS_IDS");
            promoStore.clearGoalNames();
            dialog.dismiss();
            owner.replaceCurrent(new PowerModeMenu(owner.host));
        }
    }

    /**
     * Shows the simulate choice dialog with a notice that the mode stays on until it is stopped
     * from the menu.
     */
    static class ShowSimulateNoticeRunnable implements Runnable {
        private final PromotionPreviewActivity owner;
        private final AlertDialog.Builder builder;

        ShowSimulateNoticeRunnable(PromotionPreviewActivity owner, AlertDialog.Builder builder) {

            this.owner = owner;
            this.builder = builder;
        }

        @Override
        public void run() {
            owner.showStyledDialog(builder, "Simulate", "Notice: The mode will be on until you select \"Stop Simulate\" from the menu.", Color.BLACK);
        }
    }

    /**
     * Schedules a relaunch of the app's launcher activity, then exits the process. Above Android 9
     * it posts a high-priority notification that opens the app when tapped; on older versions an
     * alarm fires the launch 100 ms later. With no activity or no launch intent, nothing happens
     * and the process keeps running.
     */
    public static void restartForSimulate(PromotionPreviewActivity owner, Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            PackageManager pm = activity.getPackageManager();
            if (pm != null) {
                Intent intent = pm.getLaunchIntentForPackage(activity.getPackageName());
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // From Android 12, a PendingIntent must declare its mutability.
                    // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
                    // request code.
                    int immutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
                    PendingIntent startActivity = PendingIntent.getActivity(activity, 223344, intent, PendingIntent.FLAG_CANCEL_CURRENT | immutableFlag);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Creating a channel whose id already exists updates that channel
                            // instead of adding another.
                            NotificationChannel mChannel = new NotificationChannel("SynoTorSDK", "WMSimulate", NotificationManager.IMPORTANCE_HIGH);
                            mChannel.setDescription("synoTor start simulate mode");
                            NotificationManager mNotificationManager =
                                    (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                            if (mNotificationManager != null) {
                                mNotificationManager.createNotificationChannel(mChannel);
                            }
                        }
                        Application application = ApplicationHolder.getApplication();
                        NotificationCompat.Builder notification = new NotificationCompat.Builder(activity, "SynoTorSDK");
                        // Uses the app's launcher icon; when no application is available, the icon
                        // id is 0.
                        notification = notification.setSmallIcon(application != null ? application.getApplicationInfo().icon : 0);
                        notification = notification.setContentTitle("Start Simulate");
                        notification = notification.setContentText("Tap to open the app in Simulate mode");
                        notification = notification.setContentIntent(startActivity);
                        notification = notification.setPriority(NotificationCompat.PRIORITY_HIGH);
                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);

                        Notification build = notification.build();
                        // Auto-cancel removes the notification once it is tapped.
                        build.flags = Notification.FLAG_AUTO_CANCEL;
                        // A random id from 0 to 999, so repeated restarts usually post separate
                        // notifications.
                        int id = (int) (Math.random() * 1000);

                        notificationManager.notify(id, build);
                    } else {
                        AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                        if (mgr != null) {
                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, startActivity);
                        }
                    }
                    // Kill the process so the app is relaunched in simulate mode
                    Runtime.getRuntime().exit(0);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("Error reset app for simulate: " + e.getMessage());
        }
    }

    /**
     * Starts the preview of promo. For mCls 3 it builds a fresh toolbar and dismisses the old one,
     * then makes promo current and applies autoSteps to automated steps. A walkthrough starts at
     * the chosen step; other promotions start with their own trigger. It finishes by setting the
     * bubble.
     */
    public static void startPreview(PromotionPreviewActivity owner, WMPromotionObject promo, boolean autoPlay) {

        Activity activity = AppInspector.getInstance().findCurrentActivity();
        // The toolbar check reads owner.mPromo while the toolbar shows promo; every caller here
        // passes owner.mPromo, so both refer to the same object.
        if (activity != null && owner.mPromo != null && owner.mPromo.mCls == 3) {
            try {
                PreviewToolbar toolbar = new PreviewToolbar(activity, promo, owner, owner.isWalkthroughActive());
                if (owner.previewToolbar != null) owner.previewToolbar.dismiss(true);
                owner.previewToolbar = toolbar;
                if (owner.selectedStepIndex != null)
                    toolbar.scrollToCell(owner.selectedStepIndex);
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }
        }

        PromotionDataManager dataManager = PromotionDataManager.instance;
        dataManager.promoState.addPromotion(promo);
        dataManager.promoState.setCurrentPromotion(promo);
        boolean isSteps = promo instanceof WMPromotion;
        if (isSteps) {
            WMPromotion p = (WMPromotion) owner.mPromo;
            if (p != null) {
                // Steps are taken from owner.mPromo. pressed becomes true when Auto pause was
                // chosen and false for Play automatically.
                for (PromotionStep pStep : p.steps) {
                    if (pStep.isAutomationEnabled()) {
                        boolean autoSteps = owner.autoSteps;
                        try {
                            TapEffectConfig config = pStep.automation;
                            if (config != null) {
                                config.pressed = autoSteps;
                            }
                        } catch (Exception e) {
                            SynoTorLog.error("" + e.getMessage());
                        }
                    }
                }
            }
        }
        PromotionStep nextStep = null;
        PromotionState data = null;
        if (isSteps) {
            WMPromotion steps = (WMPromotion) promo;
            // Start index: the user's chosen step, else initialStepId when isSWT holds, else 0.
            // Example: choosing 3 in Go to Step stores 2, so the walkthrough starts at index 2.
            int index;
            if (owner.selectedStepIndex != null) {
                index = owner.selectedStepIndex;
            } else if (steps.isSWT()) {
                index = steps.initialStepId;
            } else {
                index = 0;
            }
            // Only isSWT campaigns look the step up by id; for others nextStep stays null and the
            // walkthrough starts immediately.
            if (steps.isSWT()) {
                nextStep = steps.getStepById(index);
            }
            // A first step with stepType 5 starts after a one-second delay on the calling thread's
            // looper instead of immediately.
            if (nextStep != null && nextStep.stepType == 5) {
                new Handler(Looper.myLooper()).postDelayed(new ShowStepRunnable(steps, index, owner), 1000L);
            } else {
                PromotionManager2.getInstance().startWalkthrough(steps, index);
                PromotionManager2.getInstance().addWalkthroughListener(owner);
            }
            data = new PromotionState(steps, false, owner.isPreviewable(steps), autoPlay);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            TaskExecutors.executeParallel(new PromotionRunnable(promo));
        } else {
            PromotionManager2.getInstance().startPromotion(promo, promo.mPromotionEventsData.trigger);
        }
        // For non-walkthroughs data is null, so the bubble carries no promotion state.
        BubbleStateHandler mBubble2 = owner.previewToolbar != null && owner.previewToolbar.open ? BubbleStateFactory.createDefault() : new PromoBubbleState(data);
        owner.setCurrentStep(mBubble2);
    }

    /**
     * For walkthrough campaigns only, offers a picker from 1 to the step count inside a frame
     * 200px wide.
     */
    public static void showGoToStepDialog(PromotionPreviewActivity owner) {
        try {
            if (!(owner.mPromo instanceof WMPromotion)) {
                return;
            }
            Activity activity = AppInspector.getInstance().findCurrentActivity();
            if (activity == null) {
                return;
            }

            NumberPicker picker = new NumberPicker(activity);
            picker.setMaxValue(((WMPromotion) owner.mPromo).getStepCount());
            picker.setMinValue(1);
            // With wrapping off, the wheel stops at both ends. Blocking descendant focus keeps the
            // soft keyboard from opening on the picker's number field.
            picker.setWrapSelectorWheel(false);
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            owner.tintPickerDivider(picker);
            FrameLayout view = new FrameLayout(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewHelper3.parseDimension("width", "200px", 1), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            view.addView(picker, params);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConstants.dialogAlertTheme);
            builder.setView(view);
            StepPickerListener mPickerClickListener = new StepPickerListener(owner, picker);
            builder.setPositiveButton("Ok", mPickerClickListener);
            DismissPickerListener dismissPickerListener = new DismissPickerListener();
            builder.setNegativeButton("Cancel", dismissPickerListener);
            owner.showStyledDialog(builder, "Go to Step", null, Color.BLACK);
        } catch (Exception e) {
            SynoTorLog.error("failed to createStartingStepDialog " + e.getMessage());
        }
    }

    /**
     * Converts the one-based picker value to a zero-based index and reloads without the AutoSteps
     * dialog. Example: picking 1 stores 0.
     */
    static class StepPickerListener implements DialogInterface.OnClickListener {

        private final NumberPicker picker;
        private final PromotionPreviewActivity owner;

        StepPickerListener(PromotionPreviewActivity owner, NumberPicker picker) {
            this.owner = owner;
            this.picker = picker;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            try {
                owner.selectedStepIndex = picker.getValue() - 1;
                owner.loadCampaign(false);
                dialog.dismiss();
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }
        }
    }

    static class DismissPickerListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    }

    /**
     * Asks how automated steps should play before startPreview runs. The Cancel button is added
     * only when autoPlay is true, and cancelling leaves the preview unstarted.
     */
    public static void showPreviewModeDialog(PromotionPreviewActivity owner, boolean autoPlay) {
        try {
            Activity activity = AppInspector.getInstance().findCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConstants.dialogAlertTheme);

            String[] actions = new String[]{"AutoSteps mode: Play automatically", "AutoSteps mode: Auto pause"};
            AutoStepsModeListener autoStepsModeListener = new AutoStepsModeListener(owner, autoPlay);
            builder.setItems(actions, autoStepsModeListener);
            if (autoPlay) {
                CancelPreviewListener cancelListener = new CancelPreviewListener();
                builder.setNegativeButton("Cancel", cancelListener);
            }
            owner.showStyledDialog(builder, "Choose AutoSteps preview mode", "", Color.BLACK);
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    /**
     * Index 0 clears autoSteps, index 1 sets it, and any other index keeps the previous value. The
     * preview then starts with the autoPlay value the dialog was opened with.
     */
    static class AutoStepsModeListener implements DialogInterface.OnClickListener {

        private final boolean autoPlay;
        private final PromotionPreviewActivity owner;

        AutoStepsModeListener(PromotionPreviewActivity owner, boolean autoPlay) {
            this.owner = owner;
            this.autoPlay = autoPlay;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {

            switch (id) {
                case 0:
                    owner.autoSteps = false;
                    break;
                case 1:
                    owner.autoSteps = true;
                    break;
                default:
                    break;
            }
            dialog.dismiss();
            if (owner.mPromo != null) {
                startPreview(owner, owner.mPromo, autoPlay);
            }
        }
    }

    static class CancelPreviewListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    }

    /**
     * Delayed start that startPreview uses for a first step of stepType 5. It adds the listener
     * after the walkthrough starts, in the same order as the immediate path.
     */
    static class ShowStepRunnable implements Runnable {
        private final WMPromotion promotionSteps;
        private final int index;
        private final PromotionEventBus.WalkthroughListener listener;

        ShowStepRunnable(WMPromotion promotionSteps, int index, PromotionEventBus.WalkthroughListener listener) {
            this.promotionSteps = promotionSteps;
            this.index = index;
            this.listener = listener;

        }

        @Override
        public void run() {
            PromotionManager2.getInstance().startWalkthrough(promotionSteps, index);
            PromotionManager2.getInstance().addWalkthroughListener(listener);
        }
    }

    /**
     * Starts a non-walkthrough promotion with its own trigger; startPreview runs it on a parallel
     * executor when called on the main thread.
     */
    static class PromotionRunnable implements Runnable {
        private final WMPromotionObject promotion;

        PromotionRunnable(WMPromotionObject promotion) {
            this.promotion = promotion;
        }

        @Override
        public void run() {
            PromotionManager2.getInstance().startPromotion(promotion, promotion.mPromotionEventsData.trigger);

        }
    }

    static class DismissClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    }

    /**
     * Shows the can't-find dialog through the plain showDialog, while the pending-capture dialog
     * goes through the styled one.
     */
    static class ShowBuilderRunnable implements Runnable {
        private final PromotionPreviewActivity owner;

        private final AlertDialog.Builder builder;

        ShowBuilderRunnable(PromotionPreviewActivity owner, AlertDialog.Builder builder) {
            this.owner = owner;
            this.builder = builder;
        }

        @Override
        public void run() {
            owner.showDialog(builder);
        }
    }

}
