package abbi.io.abbisdk.jsbridge;

import abbi.io.abbisdk.SynoTorLog;

import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import org.json.JSONObject;

public class BridgeMessageCallback extends WebMessagePort.WebMessageCallback {

    public final JsBridge owner;

    public BridgeMessageCallback(JsBridge owner) {
        this.owner = owner;
    }

    /**
     * Receives messages from the JavaScript inside the WebView instance.
     *
     * @param port the port that received the message
     * @param message message whose data is a JSON object
     */
    @Override
    public void onMessage(WebMessagePort port, WebMessage message) {
        if (message.getData() != null) {
            try {
                JSONObject jsonObject = new JSONObject(message.getData());
                if (owner.bridge != null) {
                    owner.bridge.handleMessage(jsonObject);
                }
            } catch (Exception e) {
                SynoTorLog.error(e.toString());
            }
        }
    }
}
