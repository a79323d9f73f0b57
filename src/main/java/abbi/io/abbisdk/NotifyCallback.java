/*
 * Reduces an HTTP outcome to a NavigationListener signal: any error calls onFailure and any
 * response calls onSuccess, dropping the body, error and headers.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NotifyCallback implements ResponseCallback {
    public final ApiUploader.NavigationListener listener;

    public NotifyCallback(ApiUploader.NavigationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(JSONObject response, Error error) {
        listener.onFailure();
    }

    @Override
    public void onResponse(JSONObject response, Map<String, List<String>> headers) {
        listener.onSuccess();
    }

}
