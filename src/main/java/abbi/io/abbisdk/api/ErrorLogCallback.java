/*
 * Reports the result of a crash-log post from ApiManager.sendCrashLog by logging success or
 * failure; nothing is retried or stored.
 */
package abbi.io.abbisdk.api;

import abbi.io.abbisdk.ResponseCallback;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ErrorLogCallback implements ResponseCallback {

    @Override
    public void onError(JSONObject err, Error error) {
        abbi.io.abbisdk.SynoTorLog.error("sendErrorLog FAILED");
    }

    @Override
    public void onResponse(JSONObject robject, Map<String, List<String>> headers) {
        abbi.io.abbisdk.SynoTorLog.info("sendErrorLog Success");
    }
}
