/*
 * Prepares a newly set WebView in a task that setWebView posts to the main thread. It enables
 * JavaScript, DOM storage and related settings, then starts the bridge polling on a background
 * worker.
 */
package abbi.io.abbisdk.jsbridge;

import abbi.io.abbisdk.BackgroundWorker;
import abbi.io.abbisdk.SynoTorLog;

public class SetupWebViewTask implements Runnable {

    public final JsBridge owner;

    public SetupWebViewTask(JsBridge owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            if (owner.webViewRef != null && owner.webViewRef.get() != null) {
                owner.webViewRef.get().getSettings().setJavaScriptEnabled(true);
                owner.webViewRef.get().getSettings().setDomStorageEnabled(true);
                owner.webViewRef.get().getSettings().setBuiltInZoomControls(false);
                owner.webViewRef.get().getSettings().setAllowFileAccess(true);
                owner.webViewRef.get().getSettings().setAppCacheEnabled(true);

                // start polling whether the bridge is loaded
                if (owner.looper == null) {
                    // The worker is kept across WebView changes and created only if none exists; a
                    // poll that finds the view gone quits and clears it.
                    owner.looper = new BackgroundWorker("WMJsBridge");
                }
                Runnable checkBridgeTask = new CheckBridgeLoadedTask(owner);
                // Stored before starting so CheckBridgeLoadedTask can reschedule itself through
                // this field.
                owner.bridgeCheckTask = checkBridgeTask;
                if (owner.looper != null) {
                    owner.looper.runOnWorkerThread(checkBridgeTask);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to setupWebView " + e.toString());
        }
    }
}
