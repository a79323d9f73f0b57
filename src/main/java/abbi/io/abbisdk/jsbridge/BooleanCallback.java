/*
 * Turns a page script's string result into a Boolean for the delegate.
 */
package abbi.io.abbisdk.jsbridge;

import android.text.TextUtils;
import android.webkit.ValueCallback;

public class BooleanCallback implements ValueCallback {
    public final ValueCallback delegate;

    public BooleanCallback(ValueCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onReceiveValue(Object value) {
        String result = (String) value;
        boolean resultBool = false;
        // Null, empty and any text other than "true" in any letter case, such as "null", give
        // false; a null delegate drops the value.
        if (!TextUtils.isEmpty(result)) {
            resultBool = Boolean.parseBoolean(result);
        }
        if (delegate != null) {
            delegate.onReceiveValue(resultBool);
        }
    }
}
