/*
 * Forwards the power-mode login reply to a ResponseListener, turning a failed call into an Error
 * whose message comes from the error body.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PowerModeLoginCallback implements ResponseCallback {
    public final ApiUploader.ResponseListener listener;

    public PowerModeLoginCallback(ApiUploader.ResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(JSONObject jsonObject, Error error) {
        SynoTorLog.error("getPowerModeLogin FAILED");
        // With no body the message stays empty; with a body it becomes data.msg, or the
        // connection-failed text when data is missing, since that lookup then throws.
        String msg = "";
        if (jsonObject != null) {
            msg = "connection failed please try again";
            try {
                msg = jsonObject.optJSONObject("data").optString("msg");
            }catch (Exception error1){
            }
        }
        listener.onError(new Error(msg));
    }

    @Override
    public void onResponse(JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
        SynoTorLog.debug("getPowerModeLogin Success");
        listener.onResponse(jsonObject);

    }
}
