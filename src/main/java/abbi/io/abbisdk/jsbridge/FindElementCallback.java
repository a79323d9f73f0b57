/*
 * Turns the page's answer to an element lookup into an ElementDescriptor offset by the WebView's
 * screen location. It stores that descriptor on the target through JsBridge.bindElement and
 * reports success, or reports failure when the page returns nothing.
 */
package abbi.io.abbisdk.jsbridge;

import abbi.io.abbisdk.ElementDescriptor;
import abbi.io.abbisdk.ElementInfo;
import abbi.io.abbisdk.ViewHelper2;
import abbi.io.abbisdk.SynoTorLog;

import android.text.TextUtils;
import android.webkit.ValueCallback;

public class FindElementCallback implements ValueCallback {

    public final JsBridge owner;
    public final JsBridge.ElementResultListener listener;
    public final ElementInfo target;

    public FindElementCallback(JsBridge owner, ElementInfo target, JsBridge.ElementResultListener listener) {
        this.owner = owner;
        this.target = target;
        this.listener = listener;
    }

    @Override
    public void onReceiveValue(Object value) {
        String valueStr = (String) value;
        try {
            // Empty text or the JSON literal null both count as no match.
            if (!TextUtils.isEmpty(valueStr) && !valueStr.equals("null")) {
                ElementDescriptor element = new ElementDescriptor(valueStr, ViewHelper2.locationOrZero(owner.webViewRef));
                ElementInfo newTarget = JsBridge.bindElement(owner, target, element);
                listener.onSuccess(newTarget);
                SynoTorLog.debugStage(1, "found Element: " + valueStr, new Object[0]);
            } else {
                listener.onFailure();
            }
        } catch (Exception e) {
            // Parse errors and exceptions thrown by the listener are only logged, so the listener
            // may get no call at all.
            SynoTorLog.errorStage(1, e.toString(), new Object[0]);
        }
    }
}
