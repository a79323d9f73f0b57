/*
 * Runs one polling step for the JS bridge. It asks the page whether the bridge is loaded and
 * injects the stored scripts while it is not. Once it is loaded, it opens a message channel and
 * enables timers. When the WebView is gone or detached, it tears the bridge down. Each step ends
 * by re-posting owner.bridgeCheckTask one second later, so clearing that field or the worker stops
 * the loop.
 */
package abbi.io.abbisdk.jsbridge;

import abbi.io.abbisdk.AppInspector;
import abbi.io.abbisdk.ApplicationHolder;
import abbi.io.abbisdk.BackgroundWorker;
import abbi.io.abbisdk.EventBroadcaster;
import abbi.io.abbisdk.PromotionPrefs;
import abbi.io.abbisdk.SynoTorLog;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

public class CheckBridgeLoadedTask implements Runnable {
    public final JsBridge owner;

    public CheckBridgeLoadedTask(JsBridge owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // BooleanCallback maps a missing or non-"true" answer to false, including the null that
        // callJs sends when no WebView is left.
        owner.callJs("isBridgeLoaded", null, new BooleanCallback(new ValueCallback() {
            @Override
            public void onReceiveValue(Object value) {
                boolean result = (boolean) value;
                if (!result) {
                    // inject the bridge scripts into the page
                    try {
                        if (owner.webViewRef != null && owner.webViewRef.get() != null) {
                            // Prefers the registered Application's context and falls back to the
                            // inspector's context; with neither, nothing is injected on this poll.
                            Application application = ApplicationHolder.getApplication();
                            Context applicationContext;
                            if (application != null) {
                                applicationContext = application.getApplicationContext();
                            } else {
                                applicationContext = AppInspector.getInstance().getContext();
                            }
                            if (applicationContext != null) {
                                String utilsScript = PromotionPrefs.readPromotionContent(applicationContext, "wmm_js_utils_lib");
                                String pluginScript = PromotionPrefs.readPromotionContent(applicationContext, "wm_js_app_plugin");
                                String synotorScript = PromotionPrefs.readPromotionContent(applicationContext, "wm_js_synotor_web");
                                String nativeBridgeScript = PromotionPrefs.readPromotionContent(applicationContext, "wm_js_native_bridge_android");
                                // Script evaluation is posted to the view so it runs on the
                                // WebView's thread rather than here; each poll that still finds no
                                // bridge posts another injection.
                                owner.webViewRef.get().post(new InjectScriptsTask(owner, synotorScript, utilsScript, pluginScript, nativeBridgeScript));
                            }
                        }
                    } catch (Exception e) {
                        SynoTorLog.error("failed to inject all scripts " + e.toString());
                    }
                    // Cleared so that the first poll that sees the bridge loaded sends
                    // enableTimers to the freshly injected scripts.
                    owner.timersEnabled = false;
                } else if (!owner.bridgeLoaded) {
                    // Reached only on the poll where the bridge goes from not loaded to loaded,
                    // because bridgeLoaded is updated after this branch.
                    EventBroadcaster.instance.broadcastEvent("synotor.sdk.BUS_KEY_JS_BRIDGE_LOADED", null);
                    // open a message channel through which the page posts messages to the native side
                    try {
                        // Any port from an earlier load is closed first, so only one native port
                        // stays open.
                        if (owner.messagePort != null) {
                            owner.messagePort.close();
                            owner.messagePort = null;
                        }
                        if (owner.webViewRef != null && owner.webViewRef.get() != null) {
                            WebMessagePort[] ports = owner.webViewRef.get().createWebMessageChannel();
                            // Port 0 stays native and receives page messages; port 1 is
                            // transferred to the page inside the "_WM" message.
                            owner.messagePort = ports[0];
                            BackgroundWorker looper = owner.looper;
                            Handler handler;
                            // Messages are handled on the worker's handler when it exists,
                            // otherwise on a Handler for the current thread's looper.
                            if (looper == null || (handler = looper.workerHandler) == null) {
                                handler = new Handler();
                            }
                            owner.messagePort.setWebMessageCallback(new BridgeMessageCallback(owner), handler);
                            if (owner.webViewRef != null && owner.webViewRef.get() != null) {
                                owner.webViewRef.get().postWebMessage(
                                        new WebMessage("_WM", new WebMessagePort[]{ports[1]}), Uri.EMPTY);
                            }
                        }
                    } catch (Exception e) {
                        SynoTorLog.error(e.toString());
                    }
                }
                // Must follow the branch above, which compares against the previous value to
                // detect the transition.
                owner.bridgeLoaded = result;

                // A cleared, collected or detached WebView ends polling: the worker quits, the
                // task reference is dropped so nothing reschedules, and killBridge is sent, after
                // which KillBridgeCallback clears the reference and notifies screen listeners.
                if (owner.webViewRef == null || owner.webViewRef.get() == null ||
                        !owner.webViewRef.get().isAttachedToWindow()) {
                    if (owner.looper != null) {
                        owner.looper.quitWorkerThread();
                    }
                    owner.looper = null;
                    owner.bridgeCheckTask = null;
                    owner.callJs("killBridge", null, new KillBridgeCallback(owner));
                    return;
                }

                // Once the bridge is loaded with timers off, timers are requested and the page is
                // told whether native logging is on; TimersCallback stores the page's answer.
                if (!owner.timersEnabled && result) {
                    if (!owner.timersEnabled) {
                        owner.timersEnabled = true;
                        owner.callJs("enableTimers", true, new TimersCallback(owner));
                    }
                    owner.callJs("enableLogging", SynoTorLog.enabled, null);
                }
                if (owner.looper != null && owner.bridgeCheckTask != null) {
                    owner.looper.runOnWorkerThreadDelayed(owner.bridgeCheckTask, 1000);
                }
            }
        }));
    }
}
