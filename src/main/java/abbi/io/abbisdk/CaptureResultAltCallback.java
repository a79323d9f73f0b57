/*
 * Adapts an HTTP response callback to a ResponseListener for capture results, logging each
 * outcome, passing errors through unchanged and forwarding only the reply body.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CaptureResultAltCallback implements ResponseCallback {
    public final ApiUploader.ResponseListener listener;

    public CaptureResultAltCallback(ApiUploader.ResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(JSONObject jsonObject, Error error) {
        SynoTorLog.error("sendCaptureResult FAILED");
        listener.onError(error);
    }

    @Override
    public void onResponse(JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
        SynoTorLog.debug("sendCaptureResult Success");
        listener.onResponse(jsonObject);
    }

}
