package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.info.WMCampaignInfo;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's public entry point: start it with the app's keys, then set the user id and user
 * attributes. Campaign callbacks reach the host through WMCampaignInfoListener (AuthCache).
 */
public class ABBI {

    /** Follows the activity lifecycle for AppInspector (registered once, in start). */
    public static ActivityLifecycleProxy lifecycle;

    /**
     * Told when a campaign is shown, dismissed, or when a walkthrough step asks the app to act
     * (for example "scroll" with a callback).
     */
    public interface WMCampaignInfoListener {
        void onCampaignPresented(WMCampaignInfo campaignInfo);

        void onCampaignDismissed(WMCampaignInfo campaignInfo);

        void onCampaignAction(WMCampaignInfo campaignInfo, String actionType, String[] args, WMCampaignActionListener actionListener);
    }

    /**
     * Handed with onCampaignAction to the app, which calls it once it has done the action, so the
     * walkthrough goes on.
     */
    public interface WMCampaignActionListener {
        void onActionCompleted(Object result);
    }

    /**
     * Sets the SDK going. In this order: the Application and keys are kept, the activity
     * lifecycle is followed, the power-mode state holder gets its idle controller, then, off the
     * main thread, the store and the user data are loaded and the server is asked whether the app
     * is known and enabled (checkApp). A second call is ignored.
     */
    public static synchronized void start(final Application application, String appKey, String secretKey) {
        if (application == null || TextUtils.isEmpty(appKey)) {
            SynoTorLog.error("ABBI_SDK | Error | start needs the application and the app key");
            return;
        }
        if (ApplicationHolder.application != null) {
            SynoTorLog.info("ABBI_SDK | SDK already started");
            return;
        }

        // Must come before PromoStore and UserData are built: the store's file name comes from
        // the app key, and both read the Application.
        ApplicationHolder.application = application;
        AuthCache.appKey = appKey;
        if (secretKey != null) {
            AuthCache.userKey = secretKey;
        }
        AuthCache.encodedCredentials = null;

        lifecycle = new ActivityLifecycleProxy(application);
        lifecycle._delegate = AppInspector.getInstance();

        // The idle controller listens for the power-mode gesture.
        SdkContext host = new SdkContext(SessionStateHolder.getInstance());
        StopSimulateEvent idle = new StopSimulateEvent(host);
        idle.replaceCurrent(idle);

        // The store and the user attributes refuse database reads on the main thread.
        TaskExecutors.executeSerial(new Runnable() {
            @Override
            public void run() {
                try {
                    PromoStore store = PromoStore.getInstance();
                    UserData.getInstance();
                    // "Track Logs" in power mode keeps the SDK's logging on across launches,
                    // until "Send Logs".
                    if (Boolean.parseBoolean(store.prefsHelper.getPreference(store.prefsName, "debug_from_pm"))) {
                        SynoTorLog.enabled = true;
                    }
                    // Relaunched to simulate (campaigns/goals chosen in power mode are stored):
                    // the simulator is the controller, to show the server's filter messages and
                    // the goals reached until "Stop simulate".
                    if (UserData.getInstance().powerModeJson != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                idle.replaceCurrent(new PowerModeSimulator(host));
                            }
                        });
                    }
                    checkApp(application);
                } catch (Exception e) {
                    SynoTorLog.error("ABBI_SDK | Error | failed to start " + e.getMessage());
                }
            }
        });
    }

    /**
     * Asks the "apps" endpoint for the app definition. An unknown key ("090218") or a disabled
     * app stops the SDK; otherwise the definition is applied and the session starts.
     */
    public static void checkApp(final Application application) {
        ApiManager.getInstance().checkSdkEnabled(new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                // Nothing may be thrown from here: the request would hand the same body again.
                try {
                    if (response == null || "090218".equals(response.optString("err"))) {
                        stop(application, "Application key not found, the SDK is stopped");
                        return;
                    }
                    AppDefinition definition = new AppDefinition(response);
                    if (!definition.enabled) {
                        stop(application, "The SDK is disabled for this app");
                        return;
                    }
                    applyAppDefinition(application, definition);
                } catch (Exception e) {
                    SynoTorLog.error("ABBI_SDK | Error | failed to apply the app definition " + e.getMessage());
                }
            }

            @Override
            public void onError(JSONObject response, Error error) {
                SynoTorLog.error("ABBI_SDK | Error | the app check failed, the SDK is not started");
            }
        });
    }

    /**
     * Sets up what hangs on the app definition (analytics, offline events, rule-based goals,
     * encrypted preferences), then on the main thread starts the inspector and fetches the lists,
     * translations and campaigns, which end by starting the session.
     */
    public static void applyAppDefinition(final Application application, final AppDefinition definition) {
        final AppInspector inspector = AppInspector.getInstance();
        inspector.remoteConfig = definition;
        UserData.getInstance().config = definition;

        ApiManager api = ApiManager.getInstance();
        api.analyticsEnabled = definition.eventsEnabled;
        if (api.eventStore == null) {
            api.eventStore = new OfflineEventStore(definition.offlineNumDays, definition.offlineNumFiles, definition.offlineNumRecords);
        }

        RuleBasedGoalTracker previous = inspector.sessionSettings;
        if (previous != null) {
            previous.stopSampling();
            EventBroadcaster.instance.unregister(previous);
        }
        inspector.sessionSettings = new RuleBasedGoalTracker(definition);

        // The scripts that JsBridge injects into web views, named by the app definition
        // ({name: {version, url}}); fetched again only when a version changes.
        PromotionPrefs.syncPromotionPrefs(application, definition.contextJson != null ? definition.contextJson.optJSONObject("scripts") : null);

        AuthCache.initialized = true;
        ApplicationHolder.campaignsBlocked = false;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!inspector.started) {
                        inspector.start(application);
                    }
                    fetchLists(inspector, definition.lists);
                } catch (Exception e) {
                    SynoTorLog.error("ABBI_SDK | Error | failed to start the session " + e.getMessage());
                }
            }
        });
    }

    /**
     * Downloads the app's lists ({name: url}) that expressions match against; the inspector goes
     * on with the translations once none is pending, or at once when there are none.
     */
    public static void fetchLists(AppInspector inspector, JSONObject lists) {
        if (lists == null || lists.length() == 0) {
            inspector.fetchLanguageMap();
            return;
        }
        List<String> pending = Collections.synchronizedList(new ArrayList<String>());
        Iterator<String> names = lists.keys();
        while (names.hasNext()) {
            pending.add(names.next());
        }
        final List<ListDownloadTask> tasks = new ArrayList<>();
        SessionCallbacks callbacks = new SessionCallbacks(inspector, pending);
        for (String name : new ArrayList<>(pending)) {
            tasks.add(new ListDownloadTask(name, lists.optString(name, null), callbacks));
        }
        // One after the other on one thread, so only the last download sees no list pending and
        // the inspector goes on exactly once.
        TaskExecutors.executeParallel(new Runnable() {
            @Override
            public void run() {
                for (ListDownloadTask task : tasks) {
                    try {
                        task.doInBackground();
                    } catch (Exception e) {
                        SynoTorLog.error("failed to download list " + task.listName + " " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * The server did not accept the app: campaigns are blocked, the lifecycle is no longer
     * followed and a running session ends.
     */
    public static void stop(Application application, String reason) {
        SynoTorLog.error("ABBI_SDK | Error | " + reason);
        ApplicationHolder.campaignsBlocked = true;
        ApiManager.getInstance().analyticsEnabled = false;
        if (application != null) {
            // The proxy stays registered; without a delegate it forwards nothing.
            if (lifecycle != null) lifecycle._delegate = null;
        }
        AppInspector.getInstance().stopSession();
    }

    /**
     * The host app's id for this user, sent as app_user_id and kept for the next launches. Null
     * clears it.
     */
    public static void setUserId(final String userId) {
        if (!isStarted()) {
            return;
        }
        TaskExecutors.executeSerial(new Runnable() {
            @Override
            public void run() {
                try {
                    UserData.getInstance().userId = userId;
                    PromoStore store = PromoStore.getInstance();
                    if (userId == null) {
                        store.prefsHelper.removePreference(store.prefsName, "userId");
                    } else {
                        store.prefsHelper.putPreference(store.prefsName, "userId", userId);
                    }
                    SynoTorLog.info("User id set: " + userId);
                } catch (Exception e) {
                    SynoTorLog.error("failed to set user id " + e.getMessage());
                }
            }
        });
    }

    /**
     * A public user attribute: stored and sent to the server. A null value clears it there.
     */
    public static void setUserAttribute(String key, Object value) {
        if (!isStarted() || TextUtils.isEmpty(key)) {
            return;
        }
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put(key, value);
        ApplicationHolder.submit(new ApplicationHolder.UserAttributesUpdate(attributes));
    }

    /**
     * Private user attributes: they stay on the device (campaign info, rules) and are never sent.
     */
    public static void setPrivateUserAttributes(HashMap<String, Object> attributes) {
        if (!isStarted() || attributes == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : new HashMap<>(attributes).entrySet()) {
            ApplicationHolder.post(new AttributeEvent(entry.getKey(), entry.getValue()));
        }
    }

    /**
     * The app's listener for campaigns presented, dismissed and asking for an action; null
     * removes it.
     */
    public static void setCampaignInfoListener(WMCampaignInfoListener listener) {
        AuthCache.campaignInfoListener = listener;
    }

    /**
     * User data read before start would be stored under the wrong app key, so it is refused.
     */
    public static boolean isStarted() {
        if (ApplicationHolder.application == null) {
            SynoTorLog.error("ABBI_SDK | Error | call ABBI.start first");
            return false;
        }
        return true;
    }
}
