/*
 * Records whether the page confirmed enableTimers: only the exact result text "true" sets
 * timersEnabled, and any other text, or a null result that throws inside the try, leaves it false.
 */
package abbi.io.abbisdk.jsbridge;

import abbi.io.abbisdk.SynoTorLog;

import android.webkit.ValueCallback;

public class TimersCallback implements ValueCallback {

    public final JsBridge owner;

    public TimersCallback(JsBridge owner) {
        this.owner = owner;
    }

    @Override
    public void onReceiveValue(Object value) {
        String result = (String) value;
        try {
            owner.timersEnabled = result.equals("true");
        } catch (Exception e) {
            SynoTorLog.error(e.toString());
            owner.timersEnabled = false;
        }
    }
}
