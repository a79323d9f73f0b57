/*
 * Saves a capture to the server and steers the editor through the outcome. The first constructor
 * shows a naming dialog whose Add button calls buildCaptureJson and then submitCapture; the second
 * builds the JSON for an edited walkthrough and submits it at once. submitCapture stores the
 * payload, retry flag and screenshots in fields that the retry dialog reuses and onResponse reads,
 * and it posts to an endpoint chosen by captureType. Replies come back through onResponse or
 * SaveResponseListener, and errors through onError, which shows an element-in-use or a retry
 * dialog.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class SaveEditsAction extends CampaignPresenter implements ApiUploader.ResponseListener {
    /**
     * Capture kind, shown by the dialog titles: 0 element, 1 walkthrough, 2 screen, 3 element
     * recapture, 4 screen recapture, 5 walkthrough edit, 6 smart walkthrough; it picks the dialog,
     * the JSON category and the upload endpoint.
     */
    public int captureType;
    public ElementInfo elementInfo;
    public NetworkClient screenshotStore = new NetworkClient();
    /**
     * Base screenshot upload URL for this account and app, set by submitCapture; uploads append
     * /element/<id> or /promotion/<id>/step/<step>.
     */
    public String screenshotUrl;
    /**
     * Screenshot bytes keyed by string: step numbers from "1" for new smart walkthroughs, "1" for
     * a new element, step ids for a walkthrough edit and element ids for a recapture.
     */
    public HashMap<String, byte[]> screenshots;
    /**
     * Set by submitCapture; only the walkthrough-edit constructor passes true, while the Add
     * button passes false and retry passes the stored value.
     */
    public boolean isRetry;
    /**
     * Last submitted payload, kept so the retry dialog can send it again unchanged.
     */
    public JSONObject resultJson;

    /**
     * Walkthrough being edited; onResponse replaces it with the saved version.
     */
    public WMPromotion walkthrough;

    /**
     * Shows the naming dialog for a new capture or a recapture; the screenshots passed in go to
     * the Add listener, while the field stays empty until submitCapture sets it.
     */
    public SaveEditsAction(SdkContext studio, Object clientCtx, String recordName, int type, ElementInfo element, HashMap<String, byte[]> screenshots) {
        super(studio);
        this.screenshots = new HashMap<>();
        this.captureType = type;
        this.elementInfo = element;

        AlertDialogHelper mAlert;
        // An unknown type gets no dialog, so no buttons are set up and nothing is shown.
        switch (type) {
            case 0:
                mAlert = new AlertDialogHelper("Element Captured", "Edit the element name");
                break;
            case 1:
            case 5:
                mAlert = new AlertDialogHelper("Walk-Thru Recorded", null);
                break;
            case 2:
                mAlert = new AlertDialogHelper("Enter your screen name", null);
                break;
            case 3:
                mAlert = new AlertDialogHelper("Element Recaptured", "Are you sure you want to save the changes to element?");
                break;
            case 4:
                mAlert = new AlertDialogHelper("Screen ReCaptured", "Enter your screen name");
                break;
            case 6:
                mAlert = new AlertDialogHelper("Smart Walk-Thru Recorded", null);
                break;
            default:
                mAlert = null;
                break;
        }

        ViewDialogs.InputFieldHolder resultHolder = null;
        String trim;
        // Names are cut to their first 50 characters, e.g. a 60-character name keeps characters 0
        // to 49; only element types 0 and 3 prefill the field with it.
        if (recordName == null) {
            trim = "";
        } else if (recordName.length() > 50) {
            trim = recordName.substring(0, 50);
        } else {
            trim = recordName;
        }
        // With no current activity no field is made, and the dialog below is never shown.
        Activity activity = AppInspector.getInstance().findCurrentActivity();
        if (activity != null) {
            switch (type) {
                case 0:
                case 3:
                    resultHolder = ViewDialogs.createInputField(activity, "Element name", trim);
                    break;
                case 1:
                case 5:
                case 6:
                    resultHolder = ViewDialogs.createInputField(activity, "Walk-Thru name", null);
                    break;
                case 2:
                case 4:
                    resultHolder = ViewDialogs.createInputField(activity, "Screen Name", null);
                    break;
            }
        }
        // A recapture shows only the confirmation message; its field is built but not added, so
        // the user can't change the name that the Add button reads.
        if (mAlert != null && resultHolder != null && captureType != 3) {
            mAlert.builder.setView(resultHolder.layout);
        }
        if (mAlert != null) {
            // Add builds and submits the JSON; Cancel returns to the element overlay for a
            // recapture of a known element, and otherwise to the menu.
            mAlert.setButton("Add", new SaveClickListener(this, resultHolder, clientCtx, type, element, mAlert, screenshots));

            CancelClickListener mStudio = new CancelClickListener(this, element);
            mAlert.setButton("Cancel", mStudio);
        }
        if (resultHolder != null) {

            // Keeps Add disabled whenever the name field is empty.
            resultHolder.editText.addTextChangedListener(new NameTextWatcher(mAlert));
        }
        if (mAlert != null && resultHolder != null) {
            // Posting to the main looper creates and shows the dialog on the UI thread, whatever
            // thread builds this object.
            new Handler(Looper.getMainLooper()).post(new ShowDialogRunnable(this, mAlert, resultHolder));
        }
    }

    /**
     * Saves edits to an existing walkthrough without a dialog: its JSON, with steps when it has
     * any, is hashed as the value and sent Base64-encoded as content.
     */
    public SaveEditsAction(SdkContext studio, String walkthroughName, String walkthroughId, WMPromotion walkthrough, HashMap<String, byte[]> screenshots) {
        super(studio);
        this.screenshots = new HashMap<>();

        this.walkthrough = walkthrough;
        this.captureType = 5;
        JSONObject res = new JSONObject();
        try {
            // A failure is logged and leaves res at the last JSON that was built, which is an
            // empty object if toJson itself failed.
            res = walkthrough.toJson();
            if ((walkthrough.steps != null) || (walkthrough.stepsById != null))
                res = walkthrough.toJsonWithSteps();
        } catch (Exception e) {
            SynoTorLog.error("Exception: " + e.getMessage());
        }
        // Type 1 gives category walkthrough and type 3 in the JSON; isWalkthrough true keeps
        // client_ctx out.
        final JSONObject mCaptureResultObj =  buildCaptureJson(true, walkthroughName, Hasher.hash(res.toString()), 1, null, null);
        try {
            // An empty id is sent as 0; a non-numeric one throws, which is logged, and nothing is
            // submitted.
            mCaptureResultObj.put("_id", (TextUtils.isEmpty(walkthroughId)) ? 0L : Long.parseLong(walkthroughId));
            mCaptureResultObj.put("context", walkthrough.context);
            // Flag 2 is Base64.NO_WRAP, so the encoded content has no line breaks.
            mCaptureResultObj.put("content", Base64.encodeToString(res.toString().getBytes("UTF-8"), 2));
            // Passing isRetry true sends a success through the edit branch of onResponse
            // and makes register skip the idle state.
            submitCapture(mCaptureResultObj, true, screenshots);
        } catch (Exception e2) {
            SynoTorLog.error("Save WT edits exception. message: %s", e2.getMessage());
        }
    }

    @Override
    public void register() {
        super.register();
        if(!isRetry)
            setCurrentStep(new IdleBubbleState());
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    /**
     * Adds capture fields to the UserData JSON and returns it. For example, type 6 gives category
     * walkthrough, type 3 and convertToSWT true, while type 0 gives category element and type 1.
     * Any JSON or number-parse error is logged, and the partly filled object is still returned.
     */
    public final JSONObject buildCaptureJson(boolean isWalkthrough, String name, String value, int type, Object clientCtx, ElementInfo element) {
        JSONObject uData = UserData.getInstance().toJson();
        try {
            String category = "";
            switch (type) {
                case 0:
                case 3:
                    if (element != null) {
                        if (element.captureTask != null)
                            uData.put("is_hybrid", element.captureTask.isHybrid());
                        // A non-numeric id throws here, so name, value and category are never
                        // added.
                        if (element.id != null)
                            uData.put("_id", Long.valueOf(element.id));
                        category = "element";
                        break;
                    } else {
                        category = "element";
                        break;
                    }
                case 1:
                case 5:
                case 6:
                    category = "walkthrough";
                    break;
                case 2:
                case 4:
                    // For screens the client context is the numeric id, and the value becomes the
                    // current view name, so the passed value is ignored.
                    if (clientCtx != null)
                        uData.put("_id", Long.valueOf(String.valueOf(clientCtx)));
                    value = ApiManager.getInstance().getCurrentView();
                    category = "view";
                    break;
            }
            uData.put("name", name);
            uData.put("value", value);
            uData.put("category", category);
            // Type 5 is not in this test, so it is sent as type 1 like every other non-walkthrough
            // type.
            if (type == 1 || type == 6) {
                uData.put("type", 3);
                uData.put("convertToSWT", type == 6);
            } else {
                uData.put("type", 1);
            }
            // Walkthroughs never get client_ctx, even when a context is passed.
            if (clientCtx != null && !isWalkthrough) {
                uData.put("client_ctx", clientCtx);
            }

        } catch (Exception e) {
            SynoTorLog.error("ReportCaptureResults() json exception. message: %s", e.getMessage());
        }
        return uData;
    }

    /**
     * Stores the payload, retry flag and screenshots, then sends the payload to the endpoint for
     * captureType; the reply arrives through a callback.
     */
    public final void submitCapture(JSONObject result, boolean isRetry, HashMap<String, byte[]> screenshots) {
        // A null host or payload means nothing is sent and no state changes.
        if (this.host == null || result == null)
            return;
        try {
            result.put("qsrc", "sdk");
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
        // The minimal bubble is set before the URL checks, so it stays even when captureUrl is
        // null and nothing is sent.
        setCurrentStep(new MinimalBubbleState());
        this.resultJson = result;
        this.isRetry = isRetry;
        this.screenshots = screenshots;
        // SessionInfo supplies the account and app ids, giving
        // .../private/screenshot/account/<account>/apps/<app>.
        this.screenshotUrl = NetworkClient.appUrl + "private/screenshot/account/" + ((SessionInfo) this.host.sessionInfo).accountId + "/apps/" + ((SessionInfo) this.host.sessionInfo).appId;
        ApiUploader mApiClient = new ApiUploader();
        String captureUrl = ((SessionInfo) this.host.sessionInfo).captureUrl;
        if (captureUrl == null)
            return;
        // 0, 1, 2 and 6 create new records; 3 and 4 update one by id; 5 saves a walkthrough to the
        // promotions endpoint; any other type sends nothing.
        switch (this.captureType) {
            case 0:
            case 1:
            case 2:
            case 6:
                ApiManager.getInstance().apiClient.postRequest(result, captureUrl, NetworkClient.currentApiUrl, false, new CaptureResultCallback(this));
                return;
            case 3:
            case 4:
                String urlForReCapture = captureUrl;
                try {
                    String id = result.optString("_id");
                    // Example: with _id 42, ...segmentations?x=1 becomes ...segmentations/42?x=1,
                    // and force true is added to the payload.
                    urlForReCapture = urlForReCapture.replace("segmentations?", "segmentations/" + id + "?");
                    result.put("force", true);
                } catch (Exception ee) {
                }

                // Recapture replies go to SaveResponseListener, which handles type 3 itself and
                // passes type 4 back to onResponse.
                SaveResponseListener listener = new SaveResponseListener(this, mApiClient);
                ReCaptureResultCallback reCaptureResultCallback = new ReCaptureResultCallback(listener);
                ApiManager.getInstance().apiClient.postJson(result, urlForReCapture, reCaptureResultCallback);
                return;
            case 5:
                String walkthroughUrl = captureUrl.replace("segmentations", "promotions");
                ApiManager.getInstance().apiClient.postJson(result, walkthroughUrl, new CaptureResultAltCallback(this));
                return;
            default:
        }
    }

    @Override
    public void onError(Error error) {
        // 403 is dropped with no dialog; "101" means the element is used by an active segment; any
        // other error, including null, offers a retry. Both dialogs are posted to the main thread.
        if (error == null || error.getMessage() == null || !"403".equals(error.getMessage())) {
            if (error != null && error.getMessage() != null && error.getMessage().equals("101"))
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        SaveEditsAction.showElementInUseError(SaveEditsAction.this);
                    }
                });
            else
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        SaveEditsAction.showRetryDialog(SaveEditsAction.this);
                    }
                });
        }
    }


    @Override
    public void onResponse(final JSONObject result) {
        // A null reply is ignored, leaving the bubble in its minimal state.
        if (result == null)
            return;
        final ApiUploader mApiClient = new ApiUploader();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // The bubble change is posted first; the work below waits one second.
                if (hasActivePresenter()) {
                    if(!isRetry)
                        setCurrentStep(new SpecialBubbleState());
                    else
                        setCurrentStep(new PromoHighlightBubbleState());
                }
            }
        });
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                try {
                    if(!isRetry) {
                        // On a first attempt, screenshots are uploaded for new smart walkthroughs
                        // and elements, then the power mode menu returns; types 1 and 2 upload
                        // nothing.
                        if (screenshots != null && !screenshots.isEmpty()) {
                            WMPromotionObject walkthrough;
                            if (captureType == 6) {
                                // The first item of data is the saved walkthrough; its steps are
                                // matched to screenshots by position, e.g. the third step gets the
                                // screenshot under key "3".
                                walkthrough = ApiUploader.parsePromotion((JSONObject) result.optJSONArray("data").get(0));
                                if (walkthrough != null && walkthrough.isSWT()) {
                                    int count = 1;
                                    Iterator<PromotionStep> it = ((WMPromotion) walkthrough).steps.iterator();
                                    while (it.hasNext()) {
                                        PromotionStep step = (PromotionStep) it.next();
                                        mApiClient.uploadScreenshot(screenshotUrl + "/promotion/" + walkthrough.mPromotionId + "/step/" + step.stepUuid.toString(),
                                                screenshots.get(Integer.toString(count)), step.stepUuid.toString(),
                                                ((SessionInfo) host.sessionInfo).getSessionId(), ((SessionInfo) host.sessionInfo).token);
                                        count++;
                                    }
                                }
                            } else if (captureType == 0) {
                                JSONObject elementJson = (JSONObject) result.optJSONArray("data").get(0);

                                // The server-assigned id names the element screenshot, which is
                                // taken from key "1".
                                final String elementId = Long.toString(elementJson.optLong("_id"));
                                if (screenshots != null && !screenshots.isEmpty()) {

                                    mApiClient.uploadScreenshot(screenshotUrl + "/element/" + elementId,
                                            screenshots.get("1"), elementId,
                                            ((SessionInfo) host.sessionInfo).getSessionId(), ((SessionInfo) host.sessionInfo).token);
                                }
                            }
                        }
                        // Reached even when no screenshots were sent.
                        replaceCurrent(new PowerModeMenu(host));
                    } else {
                        if(result != null){
                            // For an edit save, screenshots are keyed by step id, and each is
                            // uploaded to that step of the returned walkthrough.
                            WMPromotionObject walkthrough = ApiUploader.parsePromotion((JSONObject) result.optJSONArray("data").get(0));
                            if (walkthrough instanceof WMPromotion) {

                                if(screenshots != null && !screenshots.isEmpty()) {
                                    for (String key : screenshots.keySet()) {
                                        mApiClient.uploadScreenshot(screenshotUrl + "/promotion/" + walkthrough.mPromotionId + "/step/" + key,
                                                screenshots.get(key), key, ((SessionInfo) host.sessionInfo).getSessionId(), ((SessionInfo) host.sessionInfo).token);
                                    }
                                }
                                // The saved version replaces the cached one, and the preview
                                // reopens at its current step.
                                PromotionRepository.getInstance().replacePromotion(walkthrough);
                                WMPromotion promotion = (WMPromotion) walkthrough;
                                SaveEditsAction.this.walkthrough = promotion;
                                replaceCurrent(new PromotionPreviewActivity(host, promotion, promotion.currentStepId));
                           }

                        }
                        else{
                            if(walkthrough != null) {
                                walkthrough.clearEdits();
                                replaceCurrent(new PromotionPreviewActivity(host, walkthrough, walkthrough.currentStepId));
                            }
                        }
                    }

                } catch (Exception e) {
                    // A reply without a data array throws here, is logged, and the current step is
                    // not replaced.
                    SynoTorLog.error(e.getMessage());
                }
            }
        }, 1000);
    }

    /**
     * Resets to the idle bubble, then, if an activity is showing, explains that an element in an
     * active segment can't be edited; OK returns to the menu.
     */
    public static void showElementInUseError(SaveEditsAction parent) {
        parent.setCurrentStep(new IdleBubbleState());
        Activity activity = AppInspector.getInstance().findCurrentActivity();
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConstants.dialogAlertTheme);

        builder.setTitle("Failed to save changes");
        builder.setMessage("Your account settings don't allow making changes to an element used in an active Segment. \n\nRemove the element from all active segments to edit it.");

        FailureOkListener cancelOk = new FailureOkListener(parent);
        builder.setNegativeButton("ok", cancelOk);
        parent.showStyledDialog(builder, null, null, Color.BLACK);
    }

    /**
     * Resets to the idle bubble and offers retry, which resends resultJson with the same flag and
     * screenshots, or cancel, which returns to the menu; with no activity only the bubble changes.
     */
    public static void showRetryDialog(SaveEditsAction parent) {
        parent.setCurrentStep(new IdleBubbleState());
        Activity activity = AppInspector.getInstance().findCurrentActivity();
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConstants.dialogAlertTheme);
        builder.setTitle("Failed to save changes");
        builder.setMessage("Check your internet connection and try again");

        RetryClickListener retryYesListener = new RetryClickListener(parent);
        builder.setPositiveButton("retry", retryYesListener);

        RetryCancelListener retryNoListener = new RetryCancelListener(parent);
        builder.setNegativeButton("cancel", retryNoListener);
        parent.showStyledDialog(builder, null, null, Color.BLACK);
    }
}
