/*
 * Turns a promotion reply into the object the caller gets. The "content" field holds Base64 text,
 * which is decoded and parsed as UTF-8 JSON. Then revision_id and context_id (each defaulting to
 * "-1") are copied in, along with any steps_filter, start_point and elements objects from the
 * reply. Failures go to the caller's onError.
 */
package abbi.io.abbisdk.api;

import abbi.io.abbisdk.ResponseCallback;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PromotionContentCallback implements ResponseCallback {

    public final ResponseCallback callback;

    public PromotionContentCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response, Map<String, List<String>> headers) {
        abbi.io.abbisdk.SynoTorLog.debug("getPromotions Success");
        try {
            String data = response.optString("content");
            if (data == null) {
                return;
            }
            // The text is turned into bytes in the default charset and Base64 decoded, and the
            // result must parse as a JSON object. A missing content key gives empty text, so
            // parsing throws and the caller gets onError.
            byte[] bytesarray = data.getBytes(Charset.defaultCharset());
            byte[] replacedBytes = Base64.decode(bytesarray, Base64.DEFAULT);
            String s = new String(replacedBytes, "UTF-8");
            JSONObject js = new JSONObject(s);
            String revision = response.optString("revision_id", "-1");
            js.put("revision_id", revision);
            String contextId = response.optString("context_id", "-1");
            js.put("context_id", contextId);
            JSONObject steps_filter = response.optJSONObject("steps_filter");
            if (null != steps_filter) {
                js.put("steps_filter", steps_filter);
            }
            JSONObject start_point = response.optJSONObject("start_point");
            if (null != start_point) {
                js.put("start_point", start_point);
            }
            JSONObject elements = response.optJSONObject("elements");
            if (null != elements) {
                js.put("elements", elements);
            }
            callback.onResponse(js, headers);

        } catch (Exception e) {
            abbi.io.abbisdk.SynoTorLog.error(e.getMessage());
            // Decode or parse errors pass on the raw reply with a null Error, so callers must
            // accept a null Error here.
            callback.onError(response, null);
        }
    }

    @Override
    public void onError(JSONObject err, Error response) {
        abbi.io.abbisdk.SynoTorLog.error("getPromotions FAILED");
        callback.onError(err, response);
    }
}
