/*
 * Handles the page's answer to a touch hit-test during capture. A found element is parsed into a
 * descriptor offset by the WebView's screen location, handed to the capture walker, appended to
 * its history and highlighted. An empty or null answer removes the highlight.
 */
package abbi.io.abbisdk.jsbridge;

import abbi.io.abbisdk.ElementCaptureWalker;
import abbi.io.abbisdk.ElementDescriptor;
import abbi.io.abbisdk.PreciseCaptureView;
import abbi.io.abbisdk.ViewHelper2;
import abbi.io.abbisdk.SynoTorLog;

import android.graphics.RectF;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class TouchElementCallback implements ValueCallback {

    public final JsBridge owner;
    public final ElementCaptureWalker.NoOpCallback holder;

    public TouchElementCallback(JsBridge owner, ElementCaptureWalker.NoOpCallback holder) {
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public void onReceiveValue(Object value) {
        String valueStr = (String) value;
        try {
            if (!TextUtils.isEmpty(valueStr) && !valueStr.equals("null")) {
                ElementDescriptor element = new ElementDescriptor(valueStr, ViewHelper2.locationOrZero(owner.webViewRef));

                JSONObject jsonObject = new JSONObject(valueStr);
                // hasParent defaults to true when the page's JSON omits it.
                boolean hasParent = jsonObject.optBoolean("hasParent", true);
                // holder must be a WebTouchCallback whose walker reports to a PreciseCaptureView;
                // any other type throws a ClassCastException that is only logged.
                ElementCaptureWalker.WebTouchCallback touchCallback = (ElementCaptureWalker.WebTouchCallback) holder;
                touchCallback.walker.startCapture(element, hasParent);
                touchCallback.walker.elementHistory.add(element);
                // The highlight uses the frame carried in the descriptor together with an empty
                // view reference, so no native view is attached to it.
                RectF bounds = element.frame;
                ((PreciseCaptureView) touchCallback.walker.callback).showHighlight(new WeakReference<>(null), bounds, true);
            } else {
                ((PreciseCaptureView) ((ElementCaptureWalker.WebTouchCallback) holder).walker.callback).removeHighlight();
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
        SynoTorLog.debug("elementDescriptionForTouch: " + valueStr);
    }
}
