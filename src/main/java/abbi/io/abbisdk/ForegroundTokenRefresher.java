/*
 * Refreshes a stored power-mode token whenever the app comes to the foreground. The constructor
 * subscribes to the foreground broadcast. When the flag is true and the session passes
 * isNotK5State, the token is read from secure storage and sent to the whoAmI endpoint. The outcome
 * goes to a TokenExpiryCallback, which broadcasts token expiry on failure.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ForegroundTokenRefresher implements EventBroadcaster.Listener {
    public ForegroundTokenRefresher(){
        EventBroadcaster.instance.register(this, "synotor.sdk.IS_APP_FOREGROUND");
    }

    public final void requestPowerModeToken(String powerModeToken) {
        new ArrayList<>();
        new ArrayList<>();
        new HashMap<>();
        ApiUploader.NavigationListener tokenExpiryCallback = new TokenExpiryCallback();

        // The token is used both as a path segment and as the auth query value. For the token abc,
        // the URL ends in private/whoAmI/abc?auth=abc after the client's appUrl.
        String requestUrl = new StringBuilder().append(ApiManager.getInstance().apiClient.appUrl).append("private/whoAmI/").append(powerModeToken)
                .append("?auth=").append(powerModeToken).toString();

        ApiManager.getInstance().apiClient.postRequest(
                null,
                requestUrl,
                ApiManager.getInstance().apiClient.currentApiUrl,
                false,
                new NotifyCallback(tokenExpiryCallback)
        );
    }

    @Override
    public void onBroadcastEvent2(String key, Bundle data) {
        if ("synotor.sdk.IS_APP_FOREGROUND".equals(key)) {
            try {
                // Bundle.getBoolean gives false when the key is absent. A null bundle throws here
                // and is only logged by the catch below.
                boolean isForeground = data.getBoolean("synotor.sdk.IS_APP_FOREGROUND");
                if (isForeground && SessionStateHolder.getInstance().isNotK5State()) {
                    JSONObject tokenJson = SecureDataStore.getInstance().readSecureJson("POWER_MODE_TOKEN");
                    // With no stored token JSON, no request is sent.
                    if (tokenJson != null) {
                        String powerModeToken = tokenJson.optString("token");
                        requestPowerModeToken(powerModeToken);
                    }
                }
            } catch (Exception ex) {
                SynoTorLog.error(ex.getMessage());
            }
        }
    }
}
