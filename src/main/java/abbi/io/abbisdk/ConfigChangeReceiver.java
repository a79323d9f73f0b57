package abbi.io.abbisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by AppInspector.start for the system CONFIGURATION_CHANGED broadcast and passes it on
 * to the SDK's own bus, where UserData, OverlayController, PromotionManager2 and the controllers
 * listen for "synotor.sdk.BUS_KEY_CONFIGURATION_CHANGED".
 */
public class ConfigChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
            SynoTorLog.debug("configuration changed");
            EventBroadcaster.instance.broadcastEvent("synotor.sdk.BUS_KEY_CONFIGURATION_CHANGED", null);
        }
    }
}
