/*
 * Tracks the host app's activities and drives the SDK session from them. The lifecycle callbacks
 * keep weak references to the current and resumed activity, attach and detach the tracker's window
 * callback, and count started activities in sessionDepth so the SessionManager learns when the app
 * goes to the background and comes back. start registers a configuration receiver; if no activity
 * has been seen, it finds the foreground one through reflection and replays its start and resume
 * callbacks. Setup runs as a chain: onListsDownloaded fetches the language map, then the
 * translations if a language id resolves, then promotions, and every branch of the promotions
 * request ends in startSession. stopSession undoes all of this and restores the exception handler
 * that was present when the instance was built.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.api.PromotionsEventManagerCallback;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;

import androidx.collection.SimpleArrayMap;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that tracks the activity lifecycle and drives the user session.
 */
public class AppInspector implements Application.ActivityLifecycleCallbacks, KeyboardVisibilityListener.KeyboardToggleListener, SessionManager.SessionListener {

    /**
     * Written once under instanceLock by getInstance; volatile so other threads never see a partly
     * built instance.
     */
    public static volatile AppInspector instance = null;
    public static final Object instanceLock = new Object();


    public AppDefinition remoteConfig;
    public SessionManager session;
    public PromotionDataManager promotionsResponse;
    public WeakReference<Activity> resumedActivity;

    public boolean firstLaunch;
    public WeakReference<Activity> currentActivity;

    public ActivityTracker activityTracker;
    public RuleBasedGoalTracker sessionSettings;
    public Thread.UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * Number of activities counted as started. It is -1 after construction or stopSession, meaning
     * "not counted yet"; onActivityStarted lifts it to 0 before adding one, and onActivityStopped
     * never lets it drop below 0.
     */
    public static int sessionDepth = -1;
    /**
     * Keyed by simple class name, so the started flag is kept per activity class, not per
     * instance; onActivityStopped decrements sessionDepth only while the flag for that name is
     * true.
     */
    public SimpleArrayMap<String, Boolean> activityStarted = new SimpleArrayMap<String, Boolean>();

    /**
     * Set when the last counted activity stops and the app is reported as backgrounded;
     * onActivityStarted reads it to report the return to the foreground, then clears it.
     */
    public boolean sessionPaused;
    /**
     * Taken from isChangingConfigurations in onActivityPaused and cleared in onActivityResumed, so
     * the stop and start of an activity recreated by a configuration change do not report
     * background and foreground.
     */
    public boolean changingConfigs;
    /**
     * Mirrors soft-keyboard visibility through onToggleSoftKeyboard.
     */
    public boolean trackingPaused;
    public List<String> pendingItems;

    public BroadcastReceiver configChangeReceiver = new ConfigChangeReceiver();
    /**
     * Records the application the receiver was registered with: start registers it only while this
     * is null, and stopSession unregisters it from this same application and clears it.
     */
    private Application receiverApplication = null;
    public boolean started = false;
    public boolean crashReportingEnabled = false;

    public AppInspector(){
        this.trackingPaused = false;
        this.changingConfigs = false;
        this.firstLaunch = true;
        this.promotionsResponse = null;
        this.session = null;
        this.pendingItems = new ArrayList<String>();
        this.currentActivity = new WeakReference(null);
        this.resumedActivity = new WeakReference(null);
        // Captured when the singleton is built; stopSession restores it, and CrashHandler passes
        // crashes on to it.
        this.defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.activityTracker = new ActivityTracker();
    }

    /**
     * Can be called more than once: the receiver is registered only on the first call after
     * construction or stopSession. If no lifecycle callback has recorded a resumed activity yet,
     * for example because start ran after the first activity was already on screen, the foreground
     * activity is looked up and replayed through trackActivity.
     */
    public void start(Application application) {

        SynoTorLog.info("App Inspector Started");
        started = true;

        if (this.receiverApplication == null) {
            application.registerReceiver(this.configChangeReceiver, new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));
            this.receiverApplication = application;
        }

        if (this.activityTracker != null) {
            this.activityTracker.enabled = true;
        }
        try {
            if (this.resumedActivity.get() == null) {
                trackActivity(findCurrentActivity());
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }

    }

    /**
     * Teardown order: the session is told the app state changed, sampling is stopped and the end
     * time is stored, the session listener is paused and the session dropped; then the receiver,
     * tracker and goal sampler are released, the depth counter and activity references are reset,
     * and the original exception handler is put back.
     */
    public void stopSession() {

        if (this.session != null) {
            this.session.triggerAppStateUpdate(false);
            SynoTorLog.debug("stopSession");
            try {

                PromotionTracker2.INSTANCE.stopSampling2();
                ApiManager.getInstance().initialize();
                PromoStore.getInstance().saveObjectToDb("io.abbi.app", "user.last_session_end_ts", System.currentTimeMillis());
            }catch (Exception | Error e) {
                SynoTorLog.error("stopSession " +e.getLocalizedMessage());
            } finally {
                // In the finally block, so the listener is paused and the session marked inactive
                // even when stopping sampling or saving the timestamp throws.
                if(this.session.listener != null && this.session.listener.get() != null) {
                    this.session.listener.get().onSessionPaused();
                }
                this.session.sessionActive = false;
            }
            this.session = null;
        }
        started = false;
        if (this.receiverApplication != null) {
            try {
                this.receiverApplication.unregisterReceiver(this.configChangeReceiver);
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }
            this.receiverApplication = null;
        }
        // Runs before the activity references are reset below, because it looks up the current
        // activity to detach the window callback from it.
        stopTracking2();
        if (this.sessionSettings != null) {
            this.sessionSettings.stopSampling();
            EventBroadcaster.instance.unregister(this.sessionSettings);
        }
        this.sessionSettings = null;
        // Back to the "not counted" state, so the next onActivityStarted starts the count again
        // from 0.
        AppInspector.sessionDepth = -1;

        this.currentActivity = new WeakReference(null);
        this.resumedActivity = new WeakReference(null);


        Thread.setDefaultUncaughtExceptionHandler(this.defaultExceptionHandler);

    }

    /**
     * Returns the cached current activity if it is still alive. Otherwise it reads the framework's
     * ActivityThread.mActivities map through reflection and takes the first record whose paused
     * flag is false and whose activity is non-null. Any reflection failure leaves the result null.
     * The result is cached even when null; a null cache makes the next call search again.
     */
    public Activity findCurrentActivity() {
        Activity activity = null;

        if (this.currentActivity.get() != null) {
            activity =  this.currentActivity.get();
        } else {
            try {

                Class activityThreadClass = Class.forName("android.app.ActivityThread");
                Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
                Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
                activitiesField.setAccessible(true);

                Map activities = (Map) activitiesField.get(activityThread);

                // The map's iteration order decides which activity wins when several records are
                // unpaused.
                for (Object activityRecord : activities.values()) {

                    Class activityRecordClass = activityRecord.getClass();
                    Field pausedField = activityRecordClass.getDeclaredField("paused");
                    pausedField.setAccessible(true);

                    if (!pausedField.getBoolean(activityRecord)) {

                        Field activityField = activityRecordClass.getDeclaredField("activity");
                        activityField.setAccessible(true);
                        activity = (Activity) activityField.get(activityRecord);

                        if(activity != null) {
                            SynoTorLog.debug("===getActivity  , activity found :" + activity);
                            break;
                        }
                    }
                }

            } catch (Exception e) {
                SynoTorLog.debug("===ERR Failed getActivity  , msg : " + e.getLocalizedMessage());
            }
            this.currentActivity = new WeakReference(activity);
        }
        return activity;
    }

    /**
     * The current activity, else the application context; null before the SDK is started.
     */
    public Context getContext() {
        Activity activity = findCurrentActivity();
        return activity != null ? activity : ApplicationHolder.getContext();
    }

    /**
     * All lists of the app definition are downloaded (or failed): go on with the translations.
     */
    public void onListsDownloaded() {
        fetchLanguageMap();
    }

    /**
     * Double-checked locking: the volatile field is read into a local once, and the lock is taken
     * only while no instance exists. Two racing first calls still create exactly one instance.
     */
    public static AppInspector getInstance() {
        AppInspector result = instance;
        if (result == null) {
            synchronized (instanceLock) {
                result = instance;
                if (result == null) {
                    instance = result = new AppInspector();
                }
            }
        }
        return result;
    }

    @Override
    public void onSessionResumed (){
        this.crashReportingEnabled = true;
    }

    /**
     * Does nothing unless WindowViewUtils reports the activity ready. Otherwise it replays started
     * then resumed, in the framework's order, so depth counting, deep-link handling and window
     * tracking behave as for a normal launch.
     */
    public void trackActivity(Activity activity) {
        if (activity != null && WindowViewUtils.isActivityReady(activity)) {

            this.resumedActivity = new WeakReference(activity);
            this.currentActivity = new WeakReference(activity);

            onActivityStarted(activity);
            onActivityResumed(activity);
        }
    }

    @Override
    public void onSessionPaused() {
        this.currentActivity = new WeakReference(null);
        this.resumedActivity = new WeakReference(null);
        this.crashReportingEnabled = false;
    }

    @Override
    public void onToggleSoftKeyboard(boolean isVisible) {
        this.trackingPaused = isVisible;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        SynoTorLog.info("onActivityCreated : " + activity.getClass().getName());
        this.currentActivity = new WeakReference(activity);
        this.resumedActivity = new WeakReference(activity);
    }

    /**
     * Tells ApiManager a screen change is under way, then detaches the tracker's window callback
     * from the leaving activity; the ads activity is skipped here just as in onActivityResumed.
     * Recording isChangingConfigurations here lets the onActivityStopped that follows skip
     * background detection during a rotation.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        try {

            String name = activity.getClass().getCanonicalName();

            SynoTorLog.debug("onActivityPaused() for activity: %s", activity.getClass().getCanonicalName());
            ApiManager.getInstance().updateScreenChanged(true);
            if (!"com.google.android.gms.ads.AdActivity".equals(name)) {
                if (this.activityTracker != null) {
                    String trackedName = activity.getClass().getCanonicalName();
                    if (!this.activityTracker.enabled) {
                        SynoTorLog.debug("activityEnding() tracking for %s disabled.", trackedName);
                    } else {
                        SynoTorLog.verbose("activityEnding() called for %s", trackedName);
                        if (this.activityTracker.windowCallback != null) {
                            this.activityTracker.windowCallback.detachFromActivity(activity);
                        }
                    }
                }
            }

            this.changingConfigs = activity.isChangingConfigurations();
        } catch (Exception e) {
            SynoTorLog.error("Error: %s", e.toString());
        }
    }

    /**
     * Records the activity, attaches the tracker unless it is the ads activity, and reports the
     * view transition. It then clears changingConfigs, because the stop and start pair of any
     * configuration change is over by resume, and registers for keyboard visibility changes.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        try {
            this.currentActivity = new WeakReference(activity);
            this.resumedActivity = new WeakReference(activity);

            ApiManager.getInstance().updateScreenChanged(false);

            if (!"com.google.android.gms.ads.AdActivity".equals(activity.getClass().getCanonicalName())) {
                if (this.activityTracker != null) {
                    this.activityTracker.onActivityStarting(activity);
                }
            }
            ApiManager.getInstance().sendViewTransition();

            this.changingConfigs = false;
            KeyboardVisibilityListener.addListener(this.currentActivity, this);

        } catch (Exception e) {
            SynoTorLog.error("Error: %s", e.toString());
        }
    }

    /**
     * Counts the activity as started. Only the first activity started after the app was
     * backgrounded, with depth still 0 and sessionPaused set, reports a return to the foreground.
     * For example, depth 0 and paused: setAppInBackground(false) is called, the flag is cleared
     * and depth becomes 1. An activity started during a configuration change does not report it.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        try {
            String acvtivityName = activity.getClass().getSimpleName();
            SynoTorLog.info("onActivityStarted : " + acvtivityName + " current sessionDepth :  " + sessionDepth);
            if (session != null) {
                if (!changingConfigs) {
                    if ((sessionDepth == 0) && this.sessionPaused) {
                        session.setAppInBackground(false);
                    }
                }
            }
            this.sessionPaused = false;
            // Normalises the "not counted" -1 to 0 so the first activity makes the depth 1.
            if (sessionDepth < 0) {
                sessionDepth = 0;
            }
            activityStarted.put(acvtivityName, true);
            sessionDepth++;

            SynoTorLog.debug("onActivityStarted-- sessionDepth :  " + sessionDepth);

            // Deep-link data is handled once per intent: the marker extra is set after dispatch,
            // so a restart of the same activity with the same intent does not handle the link
            // again.
            if (!activity.getIntent().hasExtra("wm__DONE")) {
                Intent intent = activity.getIntent();

                try {
                    Uri data = intent.getData();
                    TaskExecutors.executeParallel(new DeepLinkHandler(data, intent));
                } catch (Exception e) {
                    SynoTorLog.error("Can't initialized deep link " + e);
                }
                activity.getIntent().putExtra("wm__DONE", 0);
            }
        }catch (Exception e) {
            SynoTorLog.error("cant handle with getIntent " + e);
        }
    }


    /**
     * Decrements depth only for a class whose started flag is true, then clears the flag, so a
     * repeated stop for the same class does not count twice. The app is reported as backgrounded
     * only when depth reaches 0 outside a configuration change and the stopped activity is the one
     * recorded as current.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        try {
            String acvtivityName = activity.getClass().getSimpleName();
            SynoTorLog.info("onActivityStopped : " + acvtivityName +  " current sessionDepth :  " + sessionDepth);
            if (this.activityStarted != null) {
                if (this.activityStarted.indexOfKey(acvtivityName) >= 0) {
                    if (this.activityStarted.getOrDefault(acvtivityName, null)) {
                        sessionDepth--;
                        if (sessionDepth < 0) {
                            sessionDepth = 0;
                        }
                        this.activityStarted.put(acvtivityName, false);
                    }
                }
            }

            SynoTorLog.debug("onActivityStopped-- sessionDepth : " + sessionDepth);

            if (this.session != null) {
                if (!changingConfigs) {
                    if (sessionDepth == 0) {
                        // Compares the stopped activity to the recorded current one by toString,
                        // so an older activity stopping after a newer one became current does not
                        // background the app.
                        if (this.currentActivity.get() != null && activity.toString().equals(this.currentActivity.get().toString())) {
                            this.session.setAppInBackground(true);
                            this.sessionPaused = true;
                        }
                    }
                }
            }


        } catch (Exception e) {
            SynoTorLog.error("Error: %s", e.toString());
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        SynoTorLog.info("onActivitySaveInstanceState : " + activity.getClass().getName());
    }

    /**
     * Prunes the tracker's per-activity window callbacks: it removes entries for this activity and
     * entries whose activity has already been garbage-collected. It removes through the iterator,
     * so the map is not modified during iteration.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        SynoTorLog.info("onActivityDestroyed : " + activity.getClass().getName());


        if (this.activityTracker != null) {
            if (this.activityTracker.windowCallback != null) {
                try {
                    Iterator<Map.Entry<WeakReference<Activity>, Window.Callback>> it = this.activityTracker.windowCallback.callbacksByActivity.entrySet().iterator();

                    while (it.hasNext()) {
                        Map.Entry<WeakReference<Activity>, Window.Callback> pair = it.next();
                        if (pair.getKey().get() == null || pair.getKey().get().equals(activity)) {
                            it.remove();
                        }
                    }

                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                }

            }
        }
    }

    /**
     * Requests promotions with the user JSON plus the power-mode JSON. Both success and error end
     * in startSession, so the session starts even without promotion data.
     */
    public final void fetchPromotions() {
        SynoTorLog.info("Fetching campaigns from server (getPromotions)");
        ApiManager api = ApiManager.getInstance();

        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onError(JSONObject response, Error error) {
                // An error can arrive without a body; an empty object keeps the log line from
                // throwing.
                if (response == null) {
                    response = new JSONObject();
                }

                SynoTorLog.error("httpCallCompletedWithError() " + "promotion request went wrong. error: " + response.toString());
                if (promotionsResponse != null) {
                    promotionsResponse.promoState.reset();
                }

                AppInspector.startSession(AppInspector.this);
            }

            @Override
            public void onResponse(JSONObject response, Map<String, List<String>> responseHeaders) {
                try {

                    // Collects a message for every promotion under "__ctx__"."promotions" whose
                    // "filter"."pmode" status is FILTER. Two filtered promotions with messages a
                    // and b give "- a", two line separators, "- b", two line separators, and this
                    // is broadcast as the simulate-error event. If the context object is missing,
                    // the exception is logged and processing goes on below.
                    JSONObject filteredReason =response.optJSONObject("__ctx__").optJSONObject("promotions");

                    StringBuilder errorMessage = new StringBuilder();
                    try {

                        JSONArray arr = filteredReason.names();
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject ctaReason = filteredReason.optJSONObject((String) arr.get(i)).optJSONObject("filter").optJSONObject("pmode");
                                if (ctaReason != null) {
                                    if (ctaReason.optString("status").equals("FILTER")) {
                                        String msg = ctaReason.optString("msg");
                                        errorMessage.append("- " + msg);
                                        errorMessage.append(System.getProperty("line.separator"));
                                        errorMessage.append(System.getProperty("line.separator"));
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        SynoTorLog.logException(e);;
                    }

                    SynoTorLog.debug("simulate dialog \n" + errorMessage);
                    if (errorMessage.length() != 0) {
                        Bundle data = new Bundle();
                        data.putString("message",errorMessage.toString());
                        EventBroadcaster.instance.broadcastEvent("synotor.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE", data);
                    }
                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                }

                // Runs whatever the filter parsing did: the response is handed to the shared
                // PromotionDataManager, which becomes promotionsResponse, and then the session
                // starts.
                PromotionLifecycle.onPromotionsReceived();
                PromotionDataManager promotionManager = PromotionDataManager.instance;
                AppInspector.this.promotionsResponse = promotionManager;
                promotionManager.setPromoData2(response,false);
                AppInspector.startSession(AppInspector.this);
            }

        };
        JSONObject json = UserData.getInstance().toJson();
        try {
            json.put("x-abbi-pmode", UserData.getInstance().powerModeJson);
        } catch (Exception e) {
            SynoTorLog.error("failed to set x-abbi-pmode " + e.getLocalizedMessage());
        }

        String url = api.apiClient.getActiveApiUrl() + "promotions";

        // When an override API URL is set, the self-hosted endpoint path is requested instead of
        // the default one.
        if (NetworkClient.overrideApiUrl != null) {
            url = api.apiClient.getActiveApiUrl() + "promotionsSelfHosted";
        }

        SynoTorLog.debug("getPromotions Event-manager");
        api.apiClient.get(json, url, false, new PromotionsEventManagerCallback(responseCallback));
    }

    /**
     * Disables the tracker so later pause callbacks only log, and detaches the window callback
     * from the activity findCurrentActivity returns, if it finds one.
     */
    public void stopTracking2() {

        if (this.activityTracker != null) {
            SynoTorLog.debug("stopTracking() called");
            ActivityTracker activityTracker = this.activityTracker;
            activityTracker.enabled = false;

            if(activityTracker.windowCallback != null) {
                AppInspector appInspector = AppInspector.getInstance();
                Activity activity = appInspector.findCurrentActivity();
                if(activity != null) {
                    activityTracker.windowCallback.detachFromActivity(activity);
                }
            }
        }
    }

    /**
     * Resolves a language id only when the remote config enables multiple languages. If the user
     * already has a language, it is looked up in langNames; if not, the user's locale is looked up
     * in locales, which gives the id and also sets the user's language. A resolved id is stored in
     * deviceInfoCache and used to fetch translations. fetchPromotions follows on every path: from
     * either translation callback, or directly when no id was found.
     */
    public final void fetchLanguageMap() {
        String languageId = null;
        try {
            if (this.remoteConfig != null) {
                if (this.remoteConfig.multiLanguageEnabled) {
                    String language = UserData.getInstance().language;

                    if (!TextUtils.isEmpty(language)) {
                        if (this.remoteConfig.langNames != null){
                            // optString returns an empty string for an unknown language, which the
                            // isEmpty checks treat as no id.
                            languageId = this.remoteConfig.langNames.optString(language);
                        }
                    } else {
                        // user has no language yet: resolve it from the locale
                        if (this.remoteConfig.locales != null){
                            JSONObject locale = this.remoteConfig.locales.optJSONObject(UserData.getInstance().locale);
                            if(locale != null){
                                languageId = locale.optString("id");
                                language = locale.optString("name");
                                UserData.getInstance().language  = language;
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(languageId)){
                        UserData.getInstance().deviceInfoCache = languageId;
                    }
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to get language id " + e.getLocalizedMessage());
        }

        if (!TextUtils.isEmpty(languageId)) {
            SynoTorLog.info("Fetching multi language map");
            ApiManager.getInstance().getTranslations(languageId, new ResponseCallback() {
                @Override
                public void onResponse(JSONObject response, Map<String, List<String>> responseHeaders) {
                    SynoTorLog.debug("Fetching multi language map - httpCallCompletedWithOk");
                    if (response != null) {
                        AppInspector.this.promotionsResponse = PromotionDataManager.instance;
                        // The translations response is stored only in the state the holder reports
                        // and only when promo caching is not disabled; with no remote config,
                        // caching counts as enabled.
                        if (SessionStateHolder.getInstance().isNotK5State() == false ) {
                            if ((AppInspector.this.remoteConfig == null) || (AppInspector.this.remoteConfig.disablePromoCaching == false) ) {
                                PromoStore promoStore = PromoStore.getInstance();
                                // on the main thread the save runs as a background task
                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                    TaskExecutors.executeParallel(new SaveJsonRunnable(promoStore, response));
                                } else {
                                    promoStore.storage.savePromoData(response);
                                }
                            }
                        }
                    }
                    AppInspector.this.fetchPromotions();
                }

                @Override
                public void onError(JSONObject response, Error error) {
                    SynoTorLog.error("Fetching multi language map - httpCallCompletedWithError");
                    AppInspector.this.fetchPromotions();
                }
            });
            // Returns so promotions are not fetched twice: the translation callbacks already call
            // fetchPromotions.
            return;
        }
        fetchPromotions();
    }

    /**
     * Replaces any existing session with a new SessionManager and sends event 1. The fetch
     * interval comes from the remote config, or 1800 when no config has been loaded.
     */
    public static void startSession(AppInspector app) {
            app.session = new SessionManager(app, AuthCache.sessionTimeout, app.remoteConfig != null ? app.remoteConfig.fetchInterval : 1800L, app.sessionSettings);
            ApiManager.getInstance().sendEvent(1, null);
    }

}
