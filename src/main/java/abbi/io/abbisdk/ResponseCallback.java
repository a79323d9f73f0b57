package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives the outcome of one HTTP call made through NetworkClient / HttpRequestTask: the parsed
 * JSON body with the response headers, or the error body (may be null) with the failure
 * (usually an Error carrying the status code; may be null).
 */
public interface ResponseCallback {
    void onResponse(JSONObject response, Map<String, List<String>> headers);

    void onError(JSONObject response, Error error);
}
