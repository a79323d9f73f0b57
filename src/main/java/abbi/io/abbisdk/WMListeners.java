package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * Listener types the host app can hand to the SDK (kept in AuthCache).
 */
public class WMListeners {

    /**
     * Told about every analytics event right before ApiManager posts it: the event type name
     * ("session_started", "users", ...) and the full event JSON.
     */
    public interface WMAnalyticsListener {
        void onSendAnalyticsEvent(String eventType, JSONObject event);
    }
}
