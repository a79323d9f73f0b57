/*
 * Runs a "scroll" step whose action is carried out by the app. On the first call it hands the
 * step's action type and comma-separated values to the registered campaign listener and reports
 * the step as not finished. Later calls report not finished until the listener's completion
 * callback sets resultReady, then go to handleWithResults. A missing piece (no action data, empty
 * value, other type or sub_type, no listener) or a caught exception ends the step with a null
 * result. type, callbackInvoked and resultReady carry state from one call to the next.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.info.WMCampaignInfo;
import abbi.io.abbisdk.model.PromotionStep;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import n.o.t.i.f.e.e.d$$ExternalSyntheticCheckNotZero0;

import org.json.JSONObject;

public class SwtActionStep implements PromotionProvider {
    /**
     * Set once the listener has been called; after that, execute only checks for the result.
     */
    public boolean callbackInvoked = false;
    /**
     * Set by the listener's onActionCompleted and read by later execute calls.
     */
    public AtomicBoolean resultReady = new AtomicBoolean(false);
    /**
     * Kept from the first call because handleWithResults checks it.
     */
    public String type;


    @Override
    public void execute(PromotionStep step, StepCallback callback) {
        try {
            SynoTorLog.debugStage(4, "SwtActionStep - doAction is waiting for result : " + callbackInvoked, new Object[0]);

            if (callbackInvoked) {
                if (!resultReady.get()) {
                    callback.onResult(false);
                } else {
                    handleWithResults(callback, null);
                }
                return;
            }

            JSONObject actions = step.actionData;
            if (actions != null) {
                type = actions.optString("type");
                String subType = actions.optString("sub_type");
                String argsString = actions.optString("value");

                if (!TextUtils.isEmpty(argsString)) {
                    // For example, value "0,500" becomes the arguments ["0", "500"].
                    String[] strArgs = argsString.split(",");

                    if ("scroll".equals(type) && "callback".equals(subType)) {
                        SynoTorLog.debugStage(4, "SwtActionStep type is : scroll step with callback", new Object[0]);

                        final ABBI.WMCampaignInfoListener campaignInfoListener = AuthCache.campaignInfoListener;
                        if (null != campaignInfoListener) {
                            // The campaign info carries the user data, the action URL and the
                            // priority timestamp (0 when the promotion has no IndexRange). It also
                            // carries the promotion id, the content type (null when mCls is 0) and
                            // copies of both attribute maps.
                            campaignInfoListener.onCampaignAction(new WMCampaignInfo(
                                            UserData.getInstance().toJson(),
                                            PromotionDataManager.instance.getActionUrl(step.mPromotionId),
                                            String.valueOf(PromotionDataManager.instance.promoState.priorities.get(step.mPromotionId) == null ? 0L : PromotionDataManager.instance.promoState.priorities.get(step.mPromotionId).timestamp),
                                            step.mPromotionId,
                                            step.mCls != 0 ? d$$ExternalSyntheticCheckNotZero0._a(step.mCls) : null,
                                            new HashMap<>(UserData.getInstance().userAttributes.allAttributes),
                                            new HashMap<>(UserData.getInstance().userAttributes.attributes)
                                            , null
                                    )
                                    , type, strArgs, new ABBI.WMCampaignActionListener() {
                                        @Override
                                        public void onActionCompleted(Object result) {
                                            resultReady.set(true);
                                        }
                                    }
                            );
                            callbackInvoked = true;
                            SynoTorLog.debugStage(4, "SwtActionStep - user callback was called", new Object[0]);
                            // false keeps the step waiting for the listener's result.
                            callback.onResult(false);
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            SynoTorLog.errorStage(4, "SwtActionStep doAction failed - " + e.getMessage(), new Object[0]);
        }

        // Reached when any condition above fails or an exception was caught; null moves on without
        // running the action.
        SynoTorLog.debugStage(4, "SwtActionStep - move to next step, one of the params is missed", new Object[0]);
        callback.onResult(null);
    }


    /**
     * Finishes with true only for a scroll step whose element has a captureTask. An exception also
     * finishes with true.
     */
    public final void handleWithResults(StepCallback callback, Object res) {
        try {
            SynoTorLog.debugStage(4, "SwtActionStep - start handling with the result", new Object[0]);
            if ("scroll".equals(type)) {
                PromotionStep step = callback.getStep();
                if (step != null) {
                    ElementInfo element = step.getElement();
                    if (element != null && (element.captureTask != null)) {
                        SynoTorLog.debugStage(4, "SwtActionStep - res is null", new Object[0]);
                        callback.onResult(true);
                    }
                }
            }
        } catch (Exception e) {
            SynoTorLog.errorStage(4, "SwtActionStep handleWithResults failed " + e.getMessage(), new Object[0]);
            callback.onResult(true);
        }
    }




    @Override
    public int getRetryCount() {
        return 30;
    }

    @Override
    public int getTimeout() {
        return 1000;
    }

}
