/*
 * Relays the outcome of sending a capture result to a ResponseListener: a failure is logged and
 * its Error passed on, a success logged and its JSON body forwarded.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CaptureResultCallback implements ResponseCallback {
    public final ApiUploader.ResponseListener listener;

    public CaptureResultCallback(ApiUploader.ResponseListener listener) {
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
