/*
 * Power-mode admin menu presenter: once registered it becomes the bubble listener, and when
 * onClose fires it shows either an action-list dialog or the PowerModeView panel held in dialog2.
 * Choices travel through MenuItemClickListener into fetchCampaigns, fetchElementsAndScreens,
 * showCaptureOptions or resetSession. Network results come back on callbacks that store them in
 * PromotionRepository or pass them to a new presenter installed through replaceCurrent. Session
 * data comes from casting the inherited context's sessionInfo to SessionInfo. Broadcast events
 * trigger an app-integration step, a panel rebuild after configuration changes, or a log upload on
 * a separate thread.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PowerModeMenu extends CampaignPresenter implements PowerModeView.PowerModeListener {

    // Power mode panel, created when an activity is in front
    public BaseView dialog2;

    /**
     * Builds the panel at once only when an activity is in front; otherwise dialog2 stays null
     * until onClose creates it.
     */
    public PowerModeMenu(SdkContext host) {
        super(host);
        Activity activity = AppInspector.getInstance().findCurrentActivity();
        if (activity != null) {
            // sessionInfo must be a SessionInfo; another type throws ClassCastException out of
            // this constructor, which has no catch.
            SessionInfo session = (SessionInfo) context.sessionInfo;
            boolean allowToEdit = session.canEditContent();
            dialog2 = new PowerModeView(activity, this, allowToEdit);
            context.getOverlay().refreshViews();
        }
    }

    /**
     * An open panel gets onVisibilityChanged2(true) and the call returns true, so the caller
     * treats the dismiss as handled; a null or closed panel falls through to the base behavior.
     */
    @Override
    public boolean dismissPanelIfOpen() {
        if (dialog2 != null && dialog2.open) {
            dialog2.onVisibilityChanged2(true);
            return true;
        } else {
            return super.dismissPanelIfOpen();
        }
    }

    @Override
    public void register() {
        // Base registration runs first; the setup below is skipped when getPresenter() is null,
        // and any exception is logged rather than thrown.
        super.register();
        try {
            Object obj = getPresenter();
            if (obj != null) {
                getPresenter().bubbleListener = this;

                setCurrentStep(new IdleBubbleState());

                // Clears promotions from an earlier session; CampaignsCallback.onLoaded sets them
                // again after fetchCampaigns.
                PromotionRepository.getInstance().promotions = null;
                ElementStateTracker.getInstance().stop();

                // Preloads the four bubble icons into ImageCache with no completion callback.
                ImageCache.getInstance().loadImage(BubbleAssetKeys.airplaneBluePath, null);
                ImageCache.getInstance().loadImage(BubbleAssetKeys.airplaneWhitePath, null);
                ImageCache.getInstance().loadImage(BubbleAssetKeys.arrowBackPath, null);
                ImageCache.getInstance().loadImage(BubbleAssetKeys.searchIconPath, null);
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }


    /**
     * Does nothing without a context. It requests elements and screens for the session's app id
     * and token, and a result replaces the current presenter with a PromotionRouter built from
     * both lists.
     */
    public final void fetchElementsAndScreens() {
        if (context == null) return;
        ApiUploader uploader = new ApiUploader();

        SessionInfo sessionInfo = (SessionInfo) context.sessionInfo;
        uploader.loadElementsAndViews(sessionInfo.appId, sessionInfo.token, new ApiUploader.ElementsCallback() {
            @Override
            public void onLoaded(List<ElementInfo> elementInfoList, List<ChatEvent> screenList) {
                replaceCurrent(new PromotionRouter(context, elementInfoList, screenList));
            }

            @Override
            public void onError(Error error) {
                try {
                    boolean isAccessForbidden;
                    if (error != null && error.getMessage() != null) {
                        // The message is read as an HTTP status. 403 shows no dialog and any other
                        // message shows one. A null error or message shows the dialog.
                        isAccessForbidden = "403".equals(error.getMessage());
                    } else {
                        isAccessForbidden = false;
                    }
                    if (!isAccessForbidden) {
                        // The dialog is built on the main looper, as Android views must be, so the
                        // thread this callback runs on does not matter.
                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                showTitledDialog(PowerModeMenu.this, "Failed to get elements and screens list");
                            }
                        });
                    }
                } catch (Exception e) {
                    SynoTorLog.error("failed to handle with onElementsAndScreensErrorResponse " + e.getMessage());
                }
            }
        });
    }

    /**
     * type travels in CampaignsCallback to SegmentationFetchTask: 2 runs the Simulate segmentation
     * request, and any other value opens the promotions screen in state 1. Labels are requested
     * too and are stored by PromotionsCallback.
     */
    public final void fetchCampaigns(int type) {
        if (context == null) return;
        ApiUploader uploader = new ApiUploader();
        uploader.loadPromotions(null, ((SessionInfo) context.sessionInfo).getSessionId(), ((SessionInfo) context.sessionInfo).token, new CampaignsCallback(this, type));
        uploader.loadLabels(((SessionInfo) context.sessionInfo).getSessionId(), ((SessionInfo) context.sessionInfo).token, new PromotionsCallback());
    }

    @Override
    public void onClose() {

        // Returns early when no activity is in front, and when WMPromotionsActivity is in front,
        // so the menu never opens over that screen.
        Activity activity = AppInspector.getInstance().findCurrentActivity();
        if (activity != null) {
            if (activity instanceof WMPromotionsActivity) return;

            if (!isDirectionAllowed()) {
                try {
                    // MenuItemClickListener switches on the index, 0 for Capture through 5 for
                    // Exit Power Mode; reordering here without changing its switch sends every
                    // later choice to the wrong action.
                    final CharSequence[] items = new CharSequence[]{"Capture", "Preview", "Simulate", "Captured Items", "App Info", "Exit Power Mode"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConstants.dialogAlertTheme);
                    builder.setTitle("What would you like to do?");
                    builder.setItems(items, new MenuItemClickListener(this,activity));

                    // add a button
                    DialogInterface.OnClickListener cancelListener = new CancelClickListener();
                    builder.setNegativeButton("Cancel", cancelListener);


                    // Create the alert dialog and show it
                    showStyledDialog(builder, null, null, Color.BLACK);
                } catch (Exception e) {
                    SynoTorLog.error(e.toString());
                }
            } else {
                // The step goes back to the default before the panel shows; the panel is created
                // here when the constructor found no activity.
                setCurrentStep(BubbleStateFactory.createDefault());
                if (dialog2 == null) {
                    SessionInfo session = (SessionInfo) context.sessionInfo;
                    boolean allowToEdit = session.canEditContent();
                    dialog2 = new PowerModeView(activity, this, allowToEdit);
                }
                dialog2.show();
            }
        }
    }

    @Override
    public void onStartCapture() {
        setCurrentStep(new IdleBubbleState());
    }

    @Override
    public void onBroadcastEvent2(String key, Bundle params) {
        // Base handling runs first. key must be non-null, since a switch on a null String throws
        // NullPointerException.
        super.onBroadcastEvent2(key, params);
        switch (key) {
            case "synotor.sdk.KEY_SYNC_APP":
                try {
                    Handler h = new Handler(Looper.getMainLooper());
                    // After a 1000 ms delay on the main looper, the current presenter is replaced
                    // by an AppIntegrationStep, with an empty URL when integrationUrl is null.
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SessionInfo sessionInfo = (SessionInfo) context.sessionInfo;
                            replaceCurrent(new AppIntegrationStep(context, sessionInfo.integrationUrl != null ? sessionInfo.integrationUrl : "", null));
                        }
                    }, 1000);
                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                }
                break;
            case "synotor.sdk.BUS_KEY_CONFIGURATION_CHANGED":
                // Rebuilds the panel for the current activity only when one already existed; if no
                // activity is in front, the old panel is kept.
                if (dialog2 != null) {

                    try {
                        Activity activity = AppInspector.getInstance().findCurrentActivity();

                        if (activity != null) {
                            SessionInfo session = (SessionInfo) context.sessionInfo;
                            boolean allowToEdit = session.canEditContent();
                            dialog2 = new PowerModeView(activity, this, allowToEdit);
                        }
                    } catch (Exception e) {
                        SynoTorLog.error(e.getMessage());
                    }
                }
                break;
            case "synotor.sdk.KEY_SEND_LOGS":
                try {
                    // Without an appUrl nothing is uploaded; the return ends the method, which is
                    // also the switch's last step.
                    String appUrl = ((SessionInfo) context.sessionInfo).appUrl;
                    if (appUrl == null) {
                        SynoTorLog.error("No appUrl!");
                        return;
                    }

                    // The route placeholder becomes "logs" and the token is sent as auth. Each
                    // UserData key then follows as &key=value with only the value URL-encoded as
                    // UTF-8, so {"os": "Android 14"} adds "&os=Android+14".
                    StringBuilder endpointBuilder = new StringBuilder(String.format("%s?auth=%s", appUrl.replace("${ROUTE}", "logs"), ((SessionInfo) context.sessionInfo).token));
                    JSONObject params1 = UserData.getInstance().toJson();
                    Iterator<String> keys = params1.keys();

                    while (keys.hasNext()) {
                        String key1 = keys.next();
                        endpointBuilder.append(String.format("&%s=%s", key1, URLEncoder.encode(params1.get(key1).toString(), "utf-8")));
                    }

                    ArrayList<File> screen_shots = new ArrayList<>();
                    ArrayList<File> video_screen_shots = new ArrayList<>();
                    HashMap<String, String> params2 = new HashMap<>();
                    String endpoint = endpointBuilder.toString();
                    // The upload starts only when exportLogFile returns a file.
                    File log_shot = SynoTorLog.exportLogFile();

                    String sessionId = ((SessionInfo) context.sessionInfo).getSessionId();
                    String token = ((SessionInfo) context.sessionInfo).token;

                    if ((endpoint != null) && (log_shot != null)) {
                        // LogUploadTask runs on a new thread, so this broadcast handler does not
                        // wait for it.
                        Thread logging_thread = new Thread(new LogUploadTask(endpoint, sessionId, token, log_shot));
                        logging_thread.start();
                    }
                } catch (Exception e) {
                    SynoTorLog.error("Error on sending logs " + e.getMessage());
                }
                break;
        }
    }

    /**
     * Shows an error dialog on the current activity, titled with the message, with a single OK
     * button that only dismisses it; any failure while building or showing it is logged.
     */
    public static void showTitledDialog(PowerModeMenu powerModeMenu, String title) {
        try {
            Activity activity = AppInspector.getInstance().findCurrentActivity();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConstants.dialogAlertTheme);
            builder.setTitle(title);
            builder.setNegativeButton("OK", new OkClickListener());
            powerModeMenu.showStyledDialog(builder, null, null, Color.BLACK);
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    /**
     * Shows capture options dialog
     */
    public final void showCaptureOptions(Context context) {
        // The dialog uses the passed context, which shadows the SdkContext field; the click
        // handler therefore reads PowerModeMenu.this.context for the presenters.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeConstants.dialogAlertTheme);
        builder.setTitle("Capture");

        // The handler maps a click back through options.get(which) and switches on the exact
        // title, so an entry's text and its case label must change together.
        List<String> options = new ArrayList<>();
        options.add("Capture Screen");
        options.add("Capture Element");
        options.add("Capture Smart Walk-Thru");

        // Create the items array from options list
        CharSequence[] items = options.toArray(new CharSequence[0]);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                try {
                    // The dialog closes first; the presenter swap is skipped when the context is
                    // null, and any exception is logged.
                    dialog.dismiss();
                    if (PowerModeMenu.this.context != null) {
                        String optionTitle = options.get(which);
                        CampaignPresenter actionController = null;

                        switch (optionTitle) {
                            case "Capture Screen":
                                actionController = new CaptureSaveTask(PowerModeMenu.this.context, null, null, 2, null, null);
                                break;
                            case "Capture Element":
                                actionController = new ElementCapturePresenter(PowerModeMenu.this.context);
                                break;
                            case "Capture Smart Walk-Thru":
                                actionController = new SmartWalkThruController(PowerModeMenu.this.context);
                                break;
                        }

                        // actionController stays null only for a title with no case, which leaves
                        // the current presenter in place.
                        if (actionController != null) {
                            replaceCurrent(actionController);
                        }
                    }
                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                }
            }
        });

        // Add Cancel button at bottom
        DialogInterface.OnClickListener cancelListener = new CaptureCancelListener();
        builder.setNegativeButton("Cancel", cancelListener);

        showStyledDialog(builder, null, null, Color.BLACK);
    }

    /**
     * Does nothing without a current activity. Otherwise it starts WMPromotionsActivity with the
     * given state and edit permission, then replaces the current presenter with
     * PromotionPreviewActivity; SegmentationFetchTask calls it with state 1.
     */
    public static void launchPromotionsActivity(PowerModeMenu powerModeMenu, int state) {
        Context context = AppInspector.getInstance().findCurrentActivity();

        if (context != null) {
            SessionInfo session = (SessionInfo) powerModeMenu.context.sessionInfo;
            boolean allowToEdit = session.canEditContent();
            Intent intent = new Intent(context, WMPromotionsActivity.class);
            intent.putExtra("activity_state", state);
            intent.putExtra("is_allow_to_edit", allowToEdit);
            context.startActivity(intent);
            powerModeMenu.replaceCurrent(new PromotionPreviewActivity(powerModeMenu.context));
        }
    }
}
