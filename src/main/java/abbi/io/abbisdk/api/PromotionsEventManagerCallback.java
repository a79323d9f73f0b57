/*
 * Passes a promotions reply unchanged to the wrapped callback after logging success or failure. It
 * keeps no state besides that callback, which must not be null, since both paths call it without a
 * check.
 */
package abbi.io.abbisdk.api;

import abbi.io.abbisdk.ResponseCallback;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PromotionsEventManagerCallback implements ResponseCallback {

    public final ResponseCallback callback;

    public PromotionsEventManagerCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject robject, Map<String, List<String>> headers) {
        abbi.io.abbisdk.SynoTorLog.info("getPromotions Success Event-manager");
        callback.onResponse(robject, headers);
    }

    @Override
    public void onError(JSONObject err, Error response) {
        abbi.io.abbisdk.SynoTorLog.error("getPromotions FAILED Event-manager");
        callback.onError(err, response);
    }
}
