package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.model.PromotionEnums;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's internal side of the facade: holds the Application that ABBI.start was given and does
 * the work that deep links, the JS bridge, rule-based goals and the session ask for (user
 * attributes, goals, campaign triggers, refetch and restart), through the SDK's own classes.
 */
public class ApplicationHolder {

    /**
     * Set once by ABBI.start; null before that.
     */
    public static volatile Application application;

    /**
     * True while campaigns may not be triggered from outside: the server did not know the app key
     * or has the app disabled.
     */
    public static volatile boolean campaignsBlocked = false;

    public static Application getApplication() {
        return application;
    }

    /**
     * The application context, or the current activity when the SDK was not started yet.
     */
    public static Context getContext() {
        Application app = application;
        if (app != null) {
            return app.getApplicationContext();
        }
        return AppInspector.getInstance().findCurrentActivity();
    }

    /**
     * Public user attributes: kept in memory and in the store, and sent to the server as a "users"
     * event. Runs on a background thread, because UserData and the store read the database.
     */
    public static class UserAttributesUpdate implements Runnable {
        public final Map<String, Object> attributes;

        public UserAttributesUpdate(Map<String, Object> attributes) {
            this.attributes = attributes;
        }

        @Override
        public void run() {
            try {
                if (attributes == null || attributes.isEmpty()) {
                    return;
                }
                UserData.getInstance().userAttributes.addAttributes(attributes);
                SynoTorLog.info("User attributes set: " + attributes);
                // Without analytics the values stay pending and go out with the next event.
                if (ApiManager.getInstance().analyticsEnabled) {
                    ApiManager.getInstance().sendUsersEvent(null);
                }
            } catch (Exception e) {
                SynoTorLog.error("failed to set user attributes " + e.getMessage());
            }
        }
    }

    /**
     * Runs the update off the calling thread, in order with the other attribute changes.
     */
    public static void submit(UserAttributesUpdate update) {
        TaskExecutors.executeSerial(update);
    }

    /**
     * Stores one private attribute (see AttributeEvent).
     */
    public static void post(final AttributeEvent event) {
        if (event == null || TextUtils.isEmpty(event.key)) {
            return;
        }
        TaskExecutors.executeSerial(new Runnable() {
            @Override
            public void run() {
                try {
                    UserData.getInstance().userAttributes.allAttributes.put(event.key, event.value);
                } catch (Exception e) {
                    SynoTorLog.error("failed to set private attribute " + e.getMessage());
                }
            }
        });
    }

    public static void dispatch(AttributeEvent event) {
        post(event);
    }

    /**
     * Plays a campaign from outside (deep link trigger_campaign). The name is an API trigger key
     * of the fetched campaigns; of the campaigns under that key, the one with the highest
     * priority whose filter passes is chosen. A name that is no key is taken as a campaign id.
     * stepId, when numeric, is the walkthrough step to start at. DecideTask plays it on its next
     * pass.
     */
    public static void triggerCampaign(String campaignKey, String stepId) {
        if (TextUtils.isEmpty(campaignKey)) {
            return;
        }
        try {
            Integer startStep = null;
            if (!TextUtils.isEmpty(stepId)) {
                try {
                    startStep = Integer.valueOf(stepId.trim());
                } catch (NumberFormatException e) {
                    SynoTorLog.error("trigger campaign: step id is not a number: " + stepId);
                }
            }

            String campaignId = campaignKey;
            PromotionManager3 promoState = PromotionDataManager.instance.promoState;
            List<String> ids = promoState.campaignIdsByGroup.get(campaignKey);
            if (ids != null && !ids.isEmpty()) {
                List<String> sorted = new ArrayList<>(ids);
                promoState.sortByPriority(sorted, promoState.priorities);
                campaignId = sorted.get(0);
                for (String id : sorted) {
                    if (PromotionManager.getInstance().evalPromotionFilter2(id)) {
                        campaignId = id;
                        break;
                    }
                }
            }

            SynoTorLog.info("Triggering campaign " + campaignId);
            PromotionManager2.getInstance().scheduleTrigger(campaignId, PromotionEnums.PromotionLabel.LabelTriggerApi, null, null, startStep);
        } catch (Exception e) {
            SynoTorLog.error("failed to trigger campaign " + e.getMessage());
        }
    }

    /**
     * Sends a goal (or tracked event) with its attributes and the source that raised it ("API",
     * "RBG"), and marks the onboarding-list items that wait for this goal.
     */
    public static void sendEvent(final String goalId, final Map<String, Object> attributes, final String trigger) {
        if (TextUtils.isEmpty(goalId)) {
            return;
        }
        TaskExecutors.executeSerial(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject atts = attributes != null ? new JSONObject(attributes) : null;
                    ApiManager.getInstance().sendGoalEvent(goalId, atts, trigger);
                    recordGoal(goalId, atts);
                    GoalsManager.getInstance().addObGoalEvent(goalId);
                } catch (Exception e) {
                    SynoTorLog.error("failed to send goal " + goalId + " " + e.getMessage());
                }
            }
        });
    }

    /**
     * Keeps the reached goal in GoalsManager's records ({goalId: [{session_id, data}]}), which
     * GOAL_REACHED and GOAL_COUNT in expressions and the onboarding lists count.
     */
    public static void recordGoal(String goalId, JSONObject attributes) {
        GoalsManager goals = GoalsManager.getInstance();
        synchronized (goals) {
            if (goals.goalsJson == null) {
                return;
            }
            try {
                JSONArray records = goals.goalsJson.optJSONArray(goalId);
                if (records == null) {
                    records = new JSONArray();
                    goals.goalsJson.put(goalId, records);
                }
                JSONObject record = new JSONObject();
                record.put("session_id", UserData.getInstance().sessionId);
                record.put("data", attributes != null ? attributes : new JSONObject());
                records.put(record);
                goals.saveGoals();
            } catch (Exception e) {
                SynoTorLog.error("failed to record goal " + goalId + " " + e.getMessage());
            }
        }
    }

    public static void trackEvent(String goalId, Map<String, Object> attributes, String trigger) {
        sendEvent(goalId, attributes, trigger);
    }

    /**
     * Gets fresh data from the server while the app keeps running: open campaigns are dismissed,
     * a new UserData (new session id) is made, and the translations and campaigns are fetched
     * again, which then start a new session. With checkApp the app definition is asked for again
     * first.
     */
    public static void fetchData(final boolean checkApp) {
        TaskExecutors.executeSerial(new Runnable() {
            @Override
            public void run() {
                try {
                    EventBroadcaster.instance.broadcastEvent("synotor.sdk.PROMOTION_CALL_DISMISS", null);
                    renewUserData();
                    ApiManager.getInstance().initialize();
                    if (checkApp || AppInspector.getInstance().remoteConfig == null) {
                        ABBI.checkApp(application);
                    } else {
                        AppInspector.getInstance().fetchLanguageMap();
                    }
                } catch (Exception e) {
                    SynoTorLog.error("failed to fetch data " + e.getMessage());
                }
            }
        });
    }

    /**
     * Ends the current session (tracking, session events) and starts the SDK over: with checkApp
     * from the app check, otherwise with the app definition already known.
     */
    public static void restart(final boolean checkApp) {
        TaskExecutors.executeSerial(new Runnable() {
            @Override
            public void run() {
                try {
                    SynoTorLog.info("Restarting the SDK");
                    EventBroadcaster.instance.broadcastEvent("synotor.sdk.PROMOTION_CALL_DISMISS", null);
                    AppInspector.getInstance().stopSession();
                    renewUserData();
                    // As at the first start, the decider waits for the new campaign list.
                    PromotionManager2.getInstance().dataFetchPending.set(true);
                    AppDefinition definition = AppInspector.getInstance().remoteConfig;
                    if (checkApp || definition == null) {
                        ABBI.checkApp(application);
                    } else {
                        ABBI.applyAppDefinition(application, definition);
                    }
                } catch (Exception e) {
                    SynoTorLog.error("failed to restart " + e.getMessage());
                }
            }
        });
    }

    /**
     * A new UserData starts a new session id and start time; it keeps the app definition.
     */
    public static void renewUserData() {
        UserData.instance = null;
        UserData.getInstance().config = AppInspector.getInstance().remoteConfig;
    }

    /**
     * Shows the notification with this id that tells that the device runs in a power-mode state
     * (simulate, log tracking). Posting the same id again only updates it.
     */
    public static void reportEvent(int id) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("SynoTorSDK", "WMSimulate", NotificationManager.IMPORTANCE_HIGH);
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.createNotificationChannel(channel);
                }
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "SynoTorSDK")
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle("Power Mode")
                    .setContentText("Simulate mode or log tracking is on")
                    .setOnlyAlertOnce(true);
            NotificationManagerCompat.from(context).notify(id, builder.build());
        } catch (Exception e) {
            SynoTorLog.error("failed to show notification " + e.getMessage());
        }
    }

    /**
     * Removes the notification that reportEvent showed with this id.
     */
    public static void cancel(int id) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        try {
            NotificationManagerCompat.from(context).cancel(id);
        } catch (Exception e) {
            SynoTorLog.error("failed to cancel notification " + e.getMessage());
        }
    }
}
