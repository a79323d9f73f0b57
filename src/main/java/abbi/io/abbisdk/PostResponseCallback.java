/*
 * Passes POST results straight to the wrapped callback; NetworkClient.postRequest, which post also
 * goes through, wraps the caller's callback in it before queueing HttpRequestTask.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Forwards the results of a POST request to the wrapped callback
 */
public class PostResponseCallback implements ResponseCallback {
    /**
     * Receives every onError and onResponse call unchanged.
     */
    public final ResponseCallback callback;

    public PostResponseCallback(ResponseCallback cb) {
        callback = cb;
    }

    @Override
    public void onError(JSONObject response, Error error) {
        callback.onError(response, error);
    }

    @Override
    public void onResponse(JSONObject response, Map<String, List<String>> headers) {
        callback.onResponse(response, headers);
    }
}
