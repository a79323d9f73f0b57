/*
 * Relays the re-capture result to a ResponseListener, logging each outcome and passing failures
 * through unchanged.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReCaptureResultCallback implements ResponseCallback {
    public final ApiUploader.ResponseListener listener;

    public ReCaptureResultCallback(ApiUploader.ResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(JSONObject jsonObject, Error error) {
        SynoTorLog.error("sendReCaptureResult FAILED");

        listener.onError(error);
    }

    @Override
    public void onResponse(JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
        SynoTorLog.debug("sendReCaptureResult Success");
        // An HTTP success whose body has status 101 is still reported as an error with message
        // 101; a missing status reads as 0 and passes through.
        if (jsonObject != null && jsonObject.optInt("status") == 101){
            listener.onError(new Error("101"));
            return;
        }
        listener.onResponse(jsonObject);
    }

}
