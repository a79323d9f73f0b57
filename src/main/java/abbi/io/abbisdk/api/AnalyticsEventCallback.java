/*
 * Handles the server reply to one analytics event posted by ApiManager.sendEvent. It keeps the
 * event type and the built payload so that a failed send can be queued in the manager's offline
 * store. A background event (type 4) flushes that store whether the send succeeds or fails.
 */
package abbi.io.abbisdk.api;

import abbi.io.abbisdk.ResponseCallback;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsEventCallback implements ResponseCallback {

    public final ApiManager manager;
    public final int eventType;
    public final JSONObject payload;

    public AnalyticsEventCallback(ApiManager manager, int eventType, JSONObject e) {
        this.manager = manager;
        this.eventType = eventType;
        this.payload = e;
    }

    @Override
    public void onResponse(JSONObject robject, Map<String, List<String>> headers) {
        abbi.io.abbisdk.SynoTorLog.info("\"%s\" event was sent to server", EventTypeUtils.typeName(eventType));
        // type 4 is "app_entered_bg"
        if (eventType == 4) {
            if (null != manager.eventStore) {
                manager.eventStore.flushEvents();
            }
        }
    }

    @Override
    public void onError(JSONObject ret, Error response) {
        abbi.io.abbisdk.SynoTorLog.error("Couldn't send \"%s\" event to server", EventTypeUtils.typeName(eventType));
        if (null != manager.eventStore) {
            // The whole payload, with its mode, view and user fields, is queued unchanged; nothing
            // is queued when the manager has no store.
            manager.eventStore.addOfflineEvent(payload);
            if (eventType == 4) {
                manager.eventStore.flushEvents();
            }
        }
    }
}
