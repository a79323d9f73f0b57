/*
 * Callback for the captureClicks page call that only logs the flag it was created with; the string
 * the page returns is not acted on.
 */
package abbi.io.abbisdk.jsbridge;

import abbi.io.abbisdk.SynoTorLog;

import android.webkit.ValueCallback;

public class CaptureClicksCallback implements ValueCallback {
    public final boolean enabled;

    public CaptureClicksCallback(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onReceiveValue(Object value) {
        String result = (String) value;
        try {
            SynoTorLog.debug("captureClicks set to " + enabled);
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }
}
