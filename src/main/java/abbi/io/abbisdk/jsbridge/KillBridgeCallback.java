/*
 * Final step of teardown after the page's killBridge call: it clears the WebView reference so
 * later callJs calls answer null at once, then tells each screen listener that the screen is
 * cleared.
 */
package abbi.io.abbisdk.jsbridge;

import abbi.io.abbisdk.SynoTorLog;

import android.webkit.ValueCallback;

public class KillBridgeCallback implements ValueCallback {

    public final JsBridge owner;

    public KillBridgeCallback(JsBridge owner) {
        this.owner = owner;
    }

    @Override
    public void onReceiveValue(Object value) {
        String result = (String) value;
        SynoTorLog.debug("killBridge: " + result);

        owner.webViewRef = null;
        try {
            if (owner.bridge != null) {
                try {
                    // An exception from one listener ends the loop, so listeners after it are not
                    // notified.
                    for (WMJsBridgeInterface.ScreenListener listener : owner.bridge.mScreenListeners) {
                        listener.onScreenCleared();
                    }
                } catch (Exception e) {
                    SynoTorLog.error("WMJsBridgeInterface", new Object[]{e.toString()});
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to handle with killBridge " + e.toString());
        }
    }
}
