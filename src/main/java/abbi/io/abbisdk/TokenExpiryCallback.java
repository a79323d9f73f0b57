/*
 * Handles a request outcome: failure broadcasts BUS_KEY_TOKEN_EXPIRED with no data, and success
 * only logs a debug line.
 */
package abbi.io.abbisdk;

public class TokenExpiryCallback implements ApiUploader.NavigationListener {
    @Override
    public void onFailure() {
        EventBroadcaster.instance.broadcastEvent("BUS_KEY_TOKEN_EXPIRED", null);
    }

    @Override
    public void onSuccess() {
        SynoTorLog.debug("Token is alive!");
    }
}
