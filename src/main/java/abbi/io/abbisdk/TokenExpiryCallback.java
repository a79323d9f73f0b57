package abbi.io.abbisdk;

public class TokenExpiryCallback implements PromotionsLoader.NavigationListener {
    @Override
    public void onTokenExpired() {
        EventBroadcaster.broadcastEvent("BUS_KEY_TOKEN_EXPIRED", null);
    }

    @Override
    public void onTokenAlive() {
        SynoTorLog.debug("Token is alive!");
    }
}
