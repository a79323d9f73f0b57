/*
 * Acts as the central point for analytics and content requests. One shared instance tracks which
 * screen the app shows, counts how often each screen path was reached, and turns each path change
 * into a view_transition event. Events are built from UserData's JSON plus mode, view and duration
 * fields, then sent through NetworkClient; callback classes queue failures in eventStore and drain
 * stored batches one file at a time. The same instance serves promotion, translation and
 * app-enabled requests, and listens to broadcasts that start draining stored events and follow
 * screens reported by the JS bridge. previousView, currentView and the time index in UserData are
 * shared by the transition methods and sendEvent, so each transition must record currentView
 * before the tracker changes.
 */
package abbi.io.abbisdk.api;

import abbi.io.abbisdk.ElementStateTracker;
import abbi.io.abbisdk.EventBroadcaster;
import abbi.io.abbisdk.ExceptionDescriber;
import abbi.io.abbisdk.ABBI$$ExternalSyntheticOutline1;
import abbi.io.abbisdk.AuthCache;
import abbi.io.abbisdk.SynoTorLog;
import abbi.io.abbisdk.ABBI$$ExternalSyntheticOutline2;
import abbi.io.abbisdk.NetworkClient;
import abbi.io.abbisdk.OfflineEventStore;
import abbi.io.abbisdk.PromoStore;
import abbi.io.abbisdk.ResponseCallback;
import abbi.io.abbisdk.ScreenPathTracker;
import abbi.io.abbisdk.SessionStateHolder;
import abbi.io.abbisdk.WindowViewUtils;
import abbi.io.abbisdk.TaskExecutors;
import abbi.io.abbisdk.UserData;
import abbi.io.abbisdk.AppInspector;
import abbi.io.abbisdk.WMListeners;
import abbi.io.abbisdk.jsbridge.JsBridge;
import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class
ApiManager implements WMJsBridgeInterface.ScreenListener, EventBroadcaster.Listener {
    /**
     * Guards creation in getInstance; the volatile instance lets later calls skip the lock once it
     * is set.
     */
    public final static Object lock = new Object();
    public static volatile ApiManager instance = null;
    public NetworkClient apiClient;
    /**
     * Counts how many times each screen path was reached, with the starting path counted once at
     * creation; read by hasViewBeenShown.
     */
    public HashMap<String, Integer> viewCounts;
    public ScreenPathTracker viewTracker;
    /**
     * The from-view of the next event, sent as from_view and prev_view; it changes only when a
     * transition really moves the path or the screen is cleared.
     */
    public String previousView;
    /**
     * Holds the path captured just before the tracker changes, so sendViewTransitionDataToServer
     * can tell whether the path really moved.
     */
    public String currentView;
    /**
     * Counts consecutive failed resends of a stored batch; EventsSendCallback raises it up to 5
     * and sets it back to 0 after a batch succeeds.
     */
    public int retryCount;
    public AtomicBoolean screenChanged = new AtomicBoolean(false);
    /**
     * Set from outside this class and may be null, so each use checks it first.
     */
    public OfflineEventStore eventStore;
    /**
     * Starts false, and sendEvent drops every event while it stays false.
     */
    public boolean analyticsEnabled = false;

    public static ApiManager getInstance() {
        ApiManager localInstance = instance;
        if (localInstance == null) {
            synchronized (lock) {
                localInstance = instance;
                // Second read inside the lock, so two threads that both saw null cannot build two
                // managers.
                if (localInstance == null) {
                    instance = localInstance = new ApiManager();
                }
            }
        }
        return localInstance;
    }

    public ApiManager() {
        initialize();
    }

    public final void initialize() {
        apiClient = new NetworkClient();
        viewCounts = new HashMap<>();
        viewTracker = new ScreenPathTracker();
        incrementViewCount(viewTracker.getPath());
        previousView = "";
        retryCount = 0;

        // Only these two keys reach onBroadcastEvent2, and each new manager listens from the
        // moment it is created.
        EventBroadcaster.instance.register(this,
                "synotor.sdk.DATA_FETCHED",
                "synotor.sdk.BUS_KEY_JS_BRIDGE_LOADED"
        );
    }

    public String getCurrentView() {
        return viewTracker.getPath();
    }

    public boolean isCurrentView(String screenName) {
        try {
            if (TextUtils.isEmpty(screenName)) {
                return false;
            }
            return screenName.equals(getCurrentView());
        } catch (Exception e) {
            abbi.io.abbisdk.SynoTorLog.error(abbi.io.abbisdk.ABBI$$ExternalSyntheticOutline1.m(e, abbi.io.abbisdk.ABBI$$ExternalSyntheticOutline2.m("failed to check screen ")));
            return false;
        }
    }

    /**
     * Runs the same check as isCurrentView but logs the compared paths; an exception from the
     * tracker propagates here instead of giving false.
     */
    public boolean isInView2(String viewName) {
        if (TextUtils.isEmpty(viewName)) {
            return false;
        }

        boolean isInCurrentView = viewName.equals(viewTracker.getPath());
        SynoTorLog.debug(ABBI$$ExternalSyntheticOutline2.m(" Eval : isInView() mCurrentView [ ").append(viewTracker.getPath())
                .append("] viewClassName [").append(viewName).append("] ==> isInCurrentView [")
                .append(isInCurrentView).append(']')
                .toString());

        return isInCurrentView;
    }

    /**
     * Example: if "A" was reached twice and is current, the count 2 is above 1 and the result is
     * true, while a count of 1 gives false. A non-current "B" with count 1 gives true, and a path
     * never counted gives false.
     */
    public boolean hasViewBeenShown(String viewName) {
        if (TextUtils.isEmpty(viewName)) {
            return false;
        }

        boolean isInCurrentView = viewName.equals(viewTracker.getPath());
        if (viewCounts.get(viewName) != null) {
            Integer integer = viewCounts.get(viewName);
            if (integer == null) {
                return false;
            }
            int numOfViews = integer;
            if (isInCurrentView) {
                // the current view's own showing is not counted
                if (numOfViews > 1) {
                    return true;
                }
            } else {
                if (numOfViews >= 1) {
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * A missing or non-positive count restarts at 1; otherwise a count of 3 becomes 4.
     */
    public final void incrementViewCount(String viewName) {
        Integer numOfViews = viewCounts.get(viewName);
        if (numOfViews == null || numOfViews < 1) {
            viewCounts.put(viewName, 1);
        } else {
            viewCounts.put(viewName, ++numOfViews);
        }
    }

    /**
     * Replaces the tracker with a fresh one and counts its starting path again; counts for earlier
     * paths are kept.
     */
    public void resetViewTracking() {
        viewTracker = new ScreenPathTracker();
        incrementViewCount(viewTracker.getPath());
    }

    public void sendViewTransition() {
        try {
            // currentView must be read before the tracker updates, or the send step would see the
            // old and new path as equal and skip the event.
            currentView = viewTracker.getPath();
            viewTracker.updateCurrentScreenPath();
            ElementStateTracker.getInstance().updateScreen(viewTracker.getPath());
            sendViewTransitionDataToServer();
        } catch (Exception e) {
            abbi.io.abbisdk.SynoTorLog.error(abbi.io.abbisdk.ABBI$$ExternalSyntheticOutline1.m(e, abbi.io.abbisdk.ABBI$$ExternalSyntheticOutline2.m("===ERR sendViewTransition")));
        }
    }

    /**
     * Follows sendViewTransition but builds the path from the tab index on the current activity,
     * and it does not notify ElementStateTracker.
     */
    public void sendTabbedViewTransition(int tabIndex) {
        try {
            Activity mAct = AppInspector.getInstance().findCurrentActivity();
            currentView = viewTracker.getPath();
            viewTracker.setTabPath(tabIndex, mAct);
            sendViewTransitionDataToServer();
        } catch (Exception e) {
            abbi.io.abbisdk.SynoTorLog.error(abbi.io.abbisdk.ABBI$$ExternalSyntheticOutline1.m(e, abbi.io.abbisdk.ABBI$$ExternalSyntheticOutline2.m("===ERR sendTabbedViewTransition")));
        }
    }

    /**
     * Follows the same flow for a list or recycler position, with the index put into the path by
     * setRecyclerPath.
     */
    public void sendListViewTransition(int index) {
        try {
            Activity mAct = AppInspector.getInstance().findCurrentActivity();
            currentView = viewTracker.getPath();
            viewTracker.setRecyclerPath(index, mAct);
            sendViewTransitionDataToServer();
        } catch (Exception e) {
            abbi.io.abbisdk.SynoTorLog.error(abbi.io.abbisdk.ABBI$$ExternalSyntheticOutline1.m(e, abbi.io.abbisdk.ABBI$$ExternalSyntheticOutline2.m("===ERR sendListOrRecyclerViewTransition")));
        }
    }

    /**
     * Synchronized so that two transitions cannot interleave the path comparison, the count and
     * the event.
     */
    public final synchronized void sendViewTransitionDataToServer() {
        try {
            if (currentView != null) {
                // An unchanged path sends nothing and counts nothing. With a null currentView this
                // check is skipped and previousView keeps its value.
                if (currentView.equals(viewTracker.getPath())) {
                    return;
                }
                previousView = currentView;
            }

            if (viewTracker.getPath() != null) {
                incrementViewCount(viewTracker.getPath());
            }
            // Event 10 is view_transition. sendEvent reads the old time index for view_duration,
            // so updateTimeInView must come after it: a session duration of 42 with index 30 gives
            // view_duration 12, then the index becomes 42.
            sendEvent(10, null);
            updateTimeInView();
        } catch (Exception e) {
            SynoTorLog.error("===ERR sendViewTransitionDataToServer " + e.getMessage());
        }
    }

    public final void updateTimeInView() {
        try {
            // The session duration is cut to an int and stored as the start of the new view.
            int timeIndex = (int) (UserData.getInstance().getSessionDuration());
            UserData.getInstance().sessionIndex = timeIndex;
        } catch (Exception e) {
            SynoTorLog.error(ExceptionDescriber.describe(e, ABBI$$ExternalSyntheticOutline2.m("===ERR updateTimeInView ")));
        }
    }

    /**
     * Builds one event and posts it to statsUrl + "events". An eventType outside 1 to 12 makes
     * typeName throw a NullPointerException before anything is sent, and a type listed in
     * pendingItems is dropped silently.
     */
    public final void sendEvent(int eventType, JSONObject payloadData) {
        if (!analyticsEnabled) {
            return;
        }
        final String eventTypeName = EventTypeUtils.typeName(eventType);
        if (AppInspector.getInstance().pendingItems.contains(eventTypeName)) {
            return;
        }
        JSONObject event = UserData.getInstance().toJson();
        try {
            String mode;
            // The checks run in this order, so a tracking state wins over a simulator state, and
            // "player" is used only when none of them holds.
            if (SessionStateHolder.getInstance().hasTrackingState()) {
                mode = "pm_preview";
            } else if (SessionStateHolder.getInstance().hasSimulatorState()) {
                mode = "pm_simulate";
            } else if (SessionStateHolder.getInstance().isNotStopSimulateState()) {
                mode = "pm";
            } else {
                mode = "player";
            }

            event.put("mode", mode);
            event.put("type", eventTypeName);

            // Both paths are cut to 128 characters by truncateText.
            event.put("to_view", WindowViewUtils.truncateText(viewTracker.getPath(), 128));
            event.put("from_view", WindowViewUtils.truncateText(previousView, 128));
            // views_cnt is sent as 0 for every event.
            event.put("views_cnt", 0);
            int duration = getViewDuration();
            event.put("view_duration", duration);
            event.put("offline", "0");
            event.put("multi_lang", UserData.getInstance().language);

            // Payload keys are copied last, so a key that also exists among the base fields, such
            // as mode or view_duration, takes the payload's value.
            if (payloadData != null) {
                final Iterator<String> keys = payloadData.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    event.put(key, payloadData.opt(key));
                }
            }

        } catch (Exception e) {
            // A failed put is only logged; the event is still reported and posted with the fields
            // set so far.
            SynoTorLog.error(e.toString());
        }

        // The app's listener gets the same JSONObject that is posted, before the request starts.
        WMListeners.WMAnalyticsListener listener = AuthCache.analyticsListener;
        if (listener != null) {
            listener.onSendAnalyticsEvent(eventTypeName, event);
        }

        apiClient.post(event, StringBuilderUtils.appendPair(new StringBuilder(), NetworkClient.statsUrl, "events"),
                new AnalyticsEventCallback(this, eventType, event));
        // Each event also tries to send pending user attributes; sendUsersEvent returns early when
        // there are none.
        sendUsersEvent(null);
    }

    /**
     * Sends only when attachPendingAttributes returns data and "users" is not pending. callback may be
     * null. On failure the data is stored offline and callback gets a null JSON.
     */
    public void sendUsersEvent(final ResponseCallback callback) {
        JSONObject event = UserData.getInstance().toJson();
        try {
            final JSONObject data = UserData.getInstance().userAttributes.attachPendingAttributes(event);
            if (data == null || AppInspector.getInstance().pendingItems.contains("users")) {
                return;
            }

            WMListeners.WMAnalyticsListener listener = AuthCache.analyticsListener;
            if (listener != null) {
                listener.onSendAnalyticsEvent("users", data);
            }

            apiClient.post(data, NetworkClient.statsUrl + "users", new ResponseCallback() {
                @Override
                public void onResponse(JSONObject robject, Map<String, List<String>> headers) {
                    SynoTorLog.info("\"users\" event was sent to server (atts: %s)", UserData.getInstance().userAttributes.attributes);
                    if (null != callback) {
                        callback.onResponse(robject, headers);
                    }
                }

                @Override
                public void onError(JSONObject err, Error response) {
                    SynoTorLog.error("send \"users\" FAILED");
                    if (null != eventStore) {
                        // The attribute data goes into the same offline store as analytics events.
                        eventStore.addOfflineEvent(data);
                    }
                    if (null != callback) {
                        callback.onError(null, response);
                    }
                }
            });

        } catch (Exception ex) {
            SynoTorLog.error(ex.toString());
        }
    }

    /**
     * Gives the time since the last transition: the whole session duration minus the index saved
     * by updateTimeInView.
     */
    public int getViewDuration() {
        int viewDuration = (int) (UserData.getInstance().getSessionDuration());
        viewDuration = viewDuration - UserData.getInstance().sessionIndex;
        return viewDuration;
    }

    /**
     * In simulator state the goal name is also broadcast for the simulator. The goal is then sent
     * as event 9 (goal) with the attributes object, plus goal_id and trigger as strings. A null
     * goal or trigger leaves its key out, because JSONObject.put with null removes the key.
     */
    public void sendGoalEvent(String goal, JSONObject attributes, String trigger) {
        try {
            if (SessionStateHolder.getInstance().hasSimulatorState()) {
                Bundle b = new Bundle();
                b.putString("goalName", goal);
                EventBroadcaster.instance.broadcastEvent("synotor.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE", b);
            }

            JSONObject event = new JSONObject();
            event.put("__attributes__", attributes);
            event.put("goal_id", goal);
            if (trigger != null) {
                event.put("trigger", trigger);
            }

            // Values are copied into a fresh user JSON. Every key except __attributes__ is
            // converted with optString, which falls back to "-1".
            JSONObject robj = UserData.getInstance().toJson();
            Iterator<String> it = event.keys();
            String key;
            while (it.hasNext()) {
                key = it.next();
                if (key.equals("__attributes__")) {
                    robj.put("__attributes__", event.optJSONObject("__attributes__"));
                } else {
                    robj.put(key, event.optString(key, "-1"));
                }
            }

            sendEvent(9, robj);
        } catch (Exception je) {
            abbi.io.abbisdk.SynoTorLog.error(je.toString());
        }
    }

    /**
     * Sends event 12 (ob_itm_completed) with a copy of the current user attributes, taken as a
     * JSONObject at call time.
     */
    public void sendOnboardingCompleted(String goalId, String promoId, String trigger) {
        try {
            JSONObject event = new JSONObject();
            event.put("promotion_id", promoId);
            event.put("goal_id", goalId);
            event.put("trigger", trigger);
            event.put("__attributes__", new JSONObject(UserData.getInstance().userAttributes.attributes));
            sendEvent(12, event);
        } catch (Exception e) {
            abbi.io.abbisdk.SynoTorLog.error(abbi.io.abbisdk.ABBI$$ExternalSyntheticOutline1.m(e, abbi.io.abbisdk.ABBI$$ExternalSyntheticOutline2.m("failed to send OB event ")));
        }
    }

    /**
     * Posts the user JSON with revision_id to promotions/<promoId> on the active API URL, and
     * PromotionContentCallback decodes the reply before the caller sees it. If putting revision_id
     * fails, the error is only logged and the request still goes out.
     */
    public void getPromotion(String promoId, String revisionId, ResponseCallback callback) {
        JSONObject event = UserData.getInstance().toJson();
        try {
            event.put("revision_id", revisionId);
        } catch (Exception je) {
            abbi.io.abbisdk.SynoTorLog.error(je.getMessage());
        }

        String promoUrl = apiClient.getActiveApiUrl() + "promotions/" + promoId;
        apiClient.get(event, promoUrl, false, new PromotionContentCallback(callback));
    }

    /**
     * Passes the payload, URL and isGet flag straight to the client; the reply reaches the caller
     * unchanged through ForwardingCallback.
     */
    public void fetchUrl(JSONObject payload, String url, boolean isGet, ResponseCallback callback) {
        apiClient.get(payload, url, isGet, new ForwardingCallback(callback));
    }

    /**
     * Requests translations/<promotionId> with the user JSON and forwards the reply unchanged.
     */
    public void getTranslations(String promotionId, ResponseCallback callback) {
        JSONObject obj = UserData.getInstance().toJson();
        String url = apiClient.getActiveApiUrl() + "translations/" + promotionId;
        apiClient.get(obj, url, false, new ForwardingCallback(callback));
    }

    /**
     * Asks "apps" on the active API URL whether the SDK is enabled for this app. A server
     * environment saved by an earlier redirect is applied first, so the request goes to that
     * environment.
     */
    public void checkSdkEnabled(final ResponseCallback callback) {
        JSONObject event = UserData.getInstance().toJson();
        try {
            event.put("x-abbi-pmode", UserData.getInstance().powerModeJson);
        } catch (Exception ex) {
            SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(ex, ABBI$$ExternalSyntheticOutline2.m("failed to set x-abbi-pmode ")));
        }

        // apply a saved server environment, if any
        try {
            // A failure reading or parsing the saved environment is only logged, and the request
            // goes to the current servers.
            String data = PromoStore.getInstance().getPrefString("APP_URL_REDIRECT_GDPR", "env");
            if (!TextUtils.isEmpty(data)) {
                JSONObject obj = new JSONObject(data);
                NetworkClient.updateServers(obj);
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getLocalizedMessage());
        }


        apiClient.get(event, apiClient.getActiveApiUrl() + "apps", false, new ResponseCallback() {

            @Override
            public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                SynoTorLog.debug("getIsSDKEnabled Success");
                // Known error codes are only logged; the response still goes on to the caller,
                // even when it holds an error.
                String error = response.optString("err");
                if (null != error) {
                    if (error.equals("200814")) {
                        SynoTorLog.error("ABBI_SDK | Error | Wrong platform - Pleas make sure you have created an iOS app on console");
                    } else if (error.equals("090218")) {
                        SynoTorLog.error("ABBI_SDK | Error | Application key not found");
                    }
                }
                callback.onResponse(response, headers);
            }

            @Override
            public void onError(JSONObject resp, Error error) {
                SynoTorLog.error("getIsSDKEnabled FAILED");
                // a response with "locations" moves the servers and retries
                try {
                    // Without a response body there is nothing to redirect to, so the caller gets
                    // the error at once.
                    if (resp == null) {
                        callback.onError(resp, error);
                        return;
                    }
                    if (resp.optJSONObject("locations") != null) {
                        JSONObject location = resp.optJSONObject("locations");
                        if (location != null) {
                            // The locations are saved so that later starts use them, and the call
                            // repeats with the same callback; it keeps repeating as long as error
                            // responses carry locations.
                            PromoStore.getInstance().saveObjectToDb("APP_URL_REDIRECT_GDPR", "env", location.toString());
                            NetworkClient.updateServers(location);
                        }
                        checkSdkEnabled(callback);
                    } else {
                        callback.onError(resp, error);
                    }

                } catch (Exception ex) {
                    SynoTorLog.error(ExceptionDescriber.describe(ex, ABBI$$ExternalSyntheticOutline2.m("getIsSDKEnabled FAILED ")));
                    callback.onError(resp, error);
                }
            }
        });
    }

    /**
     * Posts a crash record to statsUrl + "logs" with the exception class, its message, the view
     * duration, the current and previous views, and up to 20 stack frames. Fields put before a
     * failure are kept, and the record is posted anyway.
     */
    public void sendCrashLog(Thread thread, Throwable ex) {
        JSONObject event = UserData.getInstance().toJson();
        try {
            event.put("thread", thread);
            event.put("log_type", "Error");
            String error = ex.getClass().getName();
            event.put("msg_type", error);
            error = ex.getMessage();
            event.put("msg_name", error);
            int duration = getViewDuration();
            event.put("view_duration", duration);

            StringBuilder stack = new StringBuilder();
            // Each frame is followed by "-->", so three frames give "f0-->f1-->f2-->"; deeper
            // traces stop at 20.
            for (int i = 0; i < 20; i++) {
                if (i < ex.getStackTrace().length) {
                    stack.append(ex.getStackTrace()[i]);
                    stack.append("-->");
                } else {
                    break;
                }
            }
            event.put("msg_content", stack.toString());
            event.put("cur_view", WindowViewUtils.truncateText(viewTracker.getPath(), 128));
            event.put("prev_view", WindowViewUtils.truncateText(previousView, 128));
        } catch (Exception e) {
            SynoTorLog.logException(e);
            SynoTorLog.error("==ERR Failed to send error log " + ex.getLocalizedMessage());

        }
        apiClient.post(event, StringBuilderUtils.appendPair(new StringBuilder(), NetworkClient.statsUrl, "logs"), new ErrorLogCallback());
    }

    /**
     * Static so that tasks and callbacks can resend with a given manager; EventsSendCallback keeps
     * the same array for retries.
     */
    public static void sendEventsBatch(ApiManager manager, final JSONArray finalObj) {
        manager.apiClient.post(finalObj, StringBuilderUtils.appendPair(new StringBuilder(), NetworkClient.statsUrl, "events"),
                new EventsSendCallback(manager, finalObj));
    }

    /**
     * True only when a seen time is stored for this promotion and it is later than the session
     * start; a missing or equal time gives false. Example: a start of 1000 and a saved time of
     * 1500 give true here and false in isPromoSeenBeforeSession. The stored value must be a Long.
     */
    public boolean isPromoSeenAfterSession(long promoId) {
        long sessionTime = UserData.getInstance().sessionStartMillis;
        Object savedSeenObj = PromoStore.getInstance().getPrefObject("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", promoId + "");
        Long savedSeenTime = savedSeenObj != null ? ((Long) savedSeenObj) : null;
        if (savedSeenTime == null) {
            return false;
        }
        if (savedSeenTime > sessionTime) {
            return true;
        }

        return false;
    }

    /**
     * Mirrors isPromoSeenAfterSession, keyed by a String id: true only for a stored time earlier
     * than the session start.
     */
    public boolean isPromoSeenBeforeSession(String promoId) {
        long sessionTime = UserData.getInstance().sessionStartMillis;
        Object savedSeenObj = PromoStore.getInstance().getPrefObject("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", promoId);
        Long savedSeenTime = savedSeenObj != null ? ((Long) savedSeenObj) : null;
        if (savedSeenTime == null) {
            return false;
        }
        if (savedSeenTime < sessionTime) {
            return true;
        }

        return false;
    }

    @Override
    public void onBroadcastEvent2(String key, Bundle b) {
        switch (key) {
            case "synotor.sdk.DATA_FETCHED":
                TaskExecutors.executeSerial(new StoredEventsTask(this));
                break;
            case "synotor.sdk.BUS_KEY_JS_BRIDGE_LOADED":
                JsBridge.INSTANCE.addScreenListener(this);
                break;
        }
    }

    @Override
    public void onScreenChanged(String url) {
        if (url != null) {
            try {
                // keep the url without its query part, encoded
                int paramStartPos = url.indexOf("?");
                url = URLEncoder.encode(paramStartPos != -1 ? url.substring(0, paramStartPos) : url, "utf-8");

            } catch (Exception e) {
                abbi.io.abbisdk.SynoTorLog.error(abbi.io.abbisdk.ABBI$$ExternalSyntheticOutline1.m(e, abbi.io.abbisdk.ABBI$$ExternalSyntheticOutline2.m("getScreenNameFromURL: error parsing webview url")));
            }

            // currentView is read before the url is attached, so the send step sees the path
            // change; a null url is ignored entirely.
            currentView = viewTracker.getPath();
            viewTracker.url = url;
            viewTracker.includeUrl = true;
            ElementStateTracker.getInstance().updateScreen(viewTracker.getPath());
            sendViewTransitionDataToServer();
        }
    }

    @Override
    public void onScreenElementsVisibilityChanged(HashMap<String, WMJsBridgeInterface.Visibility> hasMap) {

    }

    @Override
    public void onScreenElementClicked2(String s) {

    }

    @Override
    public void onScreenCleared() {
        // The path shown now becomes previousView and the tracker's url is cleared; includeUrl
        // keeps its value.
        previousView = viewTracker.getPath();
        viewTracker.url = null;
    }

    /**
     * Broadcasts SCREEN_CHANGED only when the flag moves from false to true. Example: true on a
     * false flag broadcasts, a second true finds the flag already set and does nothing, and false
     * resets the flag without a broadcast.
     */
    public void updateScreenChanged(boolean changed) {
        if (screenChanged.compareAndSet(!changed, changed)) {
            if (changed) {
                EventBroadcaster.instance.broadcastEvent("synotor.sdk.SCREEN_CHANGED", null);
            }
        }
    }
}
