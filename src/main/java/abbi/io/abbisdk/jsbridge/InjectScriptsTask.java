/*
 * Evaluates the bridge scripts read by CheckBridgeLoadedTask in the page, running as a task posted
 * onto the WebView. The utils and synotor scripts are required and run first, in that order. The
 * plugin and native-bridge scripts are optional and run after them when present.
 */
package abbi.io.abbisdk.jsbridge;

import abbi.io.abbisdk.SynoTorLog;

import android.text.TextUtils;

public class InjectScriptsTask implements Runnable {

    public final JsBridge owner;
    public final String synotorScript;
    public final String utilsScript;
    public final String pluginScript;
    public final String nativeBridgeScript;

    public InjectScriptsTask(JsBridge owner, String synotorScript, String utilsScript, String pluginScript, String nativeBridgeScript) {
        this.owner = owner;
        this.synotorScript = synotorScript;
        this.utilsScript = utilsScript;
        this.pluginScript = pluginScript;
        this.nativeBridgeScript = nativeBridgeScript;
    }

    @Override
    public void run() {
        try {
            // If either required script is empty or the text "null", nothing is evaluated, so the
            // next poll again finds no bridge and posts another attempt.
            if (TextUtils.isEmpty(synotorScript) || synotorScript.equals("null") || TextUtils.isEmpty(utilsScript) || utilsScript.equals("null")) {
                return;
            }
            // The weak reference may have been collected between posting and running.
            if (owner.webViewRef == null || owner.webViewRef.get() == null) {
                return;
            }
            owner.webViewRef.get().evaluateJavascript(utilsScript, null);
            owner.webViewRef.get().evaluateJavascript(synotorScript, null);
            if (!TextUtils.isEmpty(pluginScript) && !pluginScript.equals("null")) {
                if (owner.webViewRef.get() != null) {
                    owner.webViewRef.get().evaluateJavascript(pluginScript, null);
                }
            }
            if (!TextUtils.isEmpty(nativeBridgeScript) && !nativeBridgeScript.equals("null")) {
                if (owner.webViewRef.get() != null) {
                    owner.webViewRef.get().evaluateJavascript(nativeBridgeScript, null);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to handle with function run " + e.toString());
        }

    }
}
