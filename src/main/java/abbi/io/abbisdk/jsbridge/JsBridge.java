/*
 * Native side of a bridge into a page shown in one WebView at a time. setWebView resets state and
 * starts setup, and the polling tasks set bridgeLoaded and the message port. The public methods
 * turn element lookups, touch hit-tests and element tracking into calls on page functions. Every
 * page call goes through callJs, which runs a named page function on the main thread and hands its
 * JSON-encoded result, or null, to a callback.
 */
package abbi.io.abbisdk.jsbridge;

import abbi.io.abbisdk.BackgroundWorker;
import abbi.io.abbisdk.CaptureTask;
import abbi.io.abbisdk.ElementDescriptor;
import abbi.io.abbisdk.ElementInfo;
import abbi.io.abbisdk.ViewHelper2;
import abbi.io.abbisdk.SynoTorLog;
import abbi.io.abbisdk.WindowViewUtils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Bridge which enables communication between the native layer and
 * the javascript running in a WebView
 */
public class JsBridge {
    /**
     * Shared instance whose public fields are also written by the polling and callback classes.
     */
    public static final JsBridge INSTANCE = new JsBridge();

    /**
     * Held weakly so the bridge does not keep a destroyed WebView alive; a null or empty reference
     * makes every page call answer null.
     */
    public WeakReference<WebView> webViewRef;
    public WMJsBridgeInterface bridge;
    /**
     * Set by each poll from the page's isBridgeLoaded answer; lookups and tracking are refused
     * while it is false.
     */
    public boolean bridgeLoaded = false;
    public boolean timersEnabled = false;
    public BackgroundWorker looper;
    public WebMessagePort messagePort;
    /**
     * The task the poll reschedules; setting it to null stops the polling loop.
     */
    public Runnable bridgeCheckTask;

    public interface ElementResultListener {
        void onSuccess(ElementInfo element);

        void onFailure();
    }

    public void setWebView(WebView view) {
        // A repeat call with the same view is ignored, so state is reset only when the view
        // changes; setup is posted to the main thread, where WebView calls must run.
        if (webViewRef == null || view != webViewRef.get()) {
            webViewRef = new WeakReference<>(view);
            bridge = new WMJsBridgeInterface(view);
            bridgeLoaded = false;
            timersEnabled = false;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new SetupWebViewTask(this));
        }
    }

    /**
     * Asks the page for the element keyed by descriptor; on success the found descriptor is stored
     * on target's capture task and onSuccess receives that same target. target must not be null,
     * otherwise the exception is logged and neither listener method runs.
     */
    public void findElement(String descriptor, final ElementInfo target, final ElementResultListener listener) {
        // Before the first successful poll the listener fails at once, without touching the page.
        if (!bridgeLoaded) {
            listener.onFailure();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            ElementDescriptor bindingDescriptor = null;
            // The stored description is sent with the key only when the target already has a
            // captured descriptor.
            if (target.captureTask != null && target.captureTask.descriptor != null) {
                bindingDescriptor = target.captureTask.descriptor;
                jsonObject.put("elemDesc", bindingDescriptor.desc);
            }
            jsonObject.put("elemKey", descriptor);
            jsonObject.put("usedForSegmentation", true);
            callJs("findElement", jsonObject, new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    String valueStr = (String) value;
                    if (!TextUtils.isEmpty(valueStr) && !valueStr.equals("null")) {
                        ElementDescriptor element = new ElementDescriptor(valueStr, ViewHelper2.locationOrZero(webViewRef));
                        ElementInfo newTarget = bindElement(JsBridge.this, target, element);
                        listener.onSuccess(newTarget);
                        SynoTorLog.debug("found Element: " + valueStr);
                    } else {
                        listener.onFailure();
                    }
                }
            });
        } catch (Exception e) {
            SynoTorLog.error(e.toString());
        }
    }

    /**
     * Coordinates arrive in screen pixels and are converted with WindowViewUtils.pxToDp before the
     * page hit-tests them.
     */
    public void findElementAtTouch(int screenX, int screenY, final ElementResultListener listener) {
        if (!bridgeLoaded) {
            listener.onFailure();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            int x = WindowViewUtils.pxToDp(screenX);
            int y = WindowViewUtils.pxToDp(screenY);
            jsonObject.put("x", x);
            jsonObject.put("y", y);
            callJs("elementDescriptionForTouch", jsonObject, new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    String valueStr = (String) value;
                    if (!TextUtils.isEmpty(valueStr) && !valueStr.equals("null")) {
                        ElementDescriptor element = new ElementDescriptor(valueStr, ViewHelper2.locationOrZero(webViewRef));
                        // A fresh target with its own CaptureTask gives bindElement somewhere to
                        // store the found descriptor.
                        ElementInfo target = new ElementInfo();
                        target.captureTask = new CaptureTask();
                        ElementInfo newTarget = bindElement(JsBridge.this, target, element);
                        listener.onSuccess(newTarget);
                    } else {
                        listener.onFailure();
                    }
                    SynoTorLog.debug("elementDescriptionForTouch: " + valueStr);
                }
            });
        } catch (Exception e) {
            SynoTorLog.error(e.toString());
        }
    }

    /**
     * Drops one listener for elemKey, removes the key when its list empties, and tells the page to
     * untrack the element when no listeners remain. A key that never had listeners also sends
     * untrackElement while the bridge is loaded, since its count reads as zero.
     */
    public void removeElementListener(String elemKey, WMJsBridgeInterface.ElementListener listener) {
        if (bridge == null) {
            return;
        }
        if (bridge != null) {
            try {
                if (elemKey != null && bridge.mElementListeners.get(elemKey) != null) {
                    bridge.mElementListeners.get(elemKey).remove(listener);
                    if (bridge.mElementListeners.get(elemKey).size() == 0) {
                        bridge.mElementListeners.remove(elemKey);
                    }
                }
                if (elemKey != null) {
                    ArrayList<WMJsBridgeInterface.ElementListener> listeners = bridge.mElementListeners.get(elemKey);
                    int listenersSize = listeners != null ? listeners.size() : 0;
                    if (listenersSize == 0 && bridgeLoaded) {
                        JSONObject data = new JSONObject();
                        data.put("elemKey", elemKey);
                        callJs("untrackElement", data, null);
                    }
                }
            } catch (Exception e) {
                SynoTorLog.error(e.toString());
            }
        }
    }

    /**
     * trackElement is sent only for the first listener on a key; later listeners just join the
     * list, and the same listener can be added more than once because the list does not check for
     * duplicates.
     */
    public void addElementListener(final ElementDescriptor descriptor,
                                   WMJsBridgeInterface.ElementListener listener) {
        if (!bridgeLoaded || bridge == null || descriptor == null) {
            return;
        }
        try {
            String elemKey = descriptor.key;
            if (elemKey != null) {
                ArrayList<WMJsBridgeInterface.ElementListener> listeners = bridge.mElementListeners.get(elemKey);
                int listenersSize = listeners != null ? listeners.size() : 0;
                if (listenersSize == 0) {
                    JSONObject data = null;
                    try {
                        data = new JSONObject();
                        data.put("elemDesc", descriptor.desc);
                        data.put("elemKey", descriptor.key);
                    } catch (Exception e) {
                        SynoTorLog.debug(e.toString());
                        // If building the arguments fails, trackElement is still called, with no
                        // argument.
                        data = null;
                    }
                    callJs("trackElement", data, null);
                }
                if (bridge.mElementListeners.get(elemKey) != null) {
                    bridge.mElementListeners.get(elemKey).add(listener);
                } else {
                    ArrayList<WMJsBridgeInterface.ElementListener> newListeners = new ArrayList<>();
                    newListeners.add(listener);
                    bridge.mElementListeners.put(elemKey, newListeners);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(e.toString());
        }
    }

    /**
     * Ignored before setWebView creates a bridge; a listener already present by equals is not
     * added twice.
     */
    public void addScreenListener(WMJsBridgeInterface.ScreenListener listener) {
        if (bridge != null && !bridge.mScreenListeners.contains(listener)) {
            bridge.mScreenListeners.add(listener);
        }
    }

    /**
     * Sent without checking bridgeLoaded; the page receives the literal true or false.
     */
    public void setCaptureClicks(boolean enable) {
        try {
            callJs("captureClicks", enable, new CaptureClicksCallback(enable));
        } catch (Exception e) {
            SynoTorLog.error(e.toString());
        }
    }

    /**
     * The callback gets the page function's result as JSON text. It gets null when there is no
     * WebView, when the reference clears before the main-thread post runs, or when evaluation
     * throws. With no WebView at the time of the call, that null is delivered synchronously on the
     * calling thread.
     */
    public final void callJs(final String functionName, final Object parameter, final ValueCallback<String> callback) {
        if (webViewRef != null && webViewRef.get() != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (webViewRef == null || webViewRef.get() == null) {
                            if (callback != null) {
                                callback.onReceiveValue(null);
                            }
                            return;
                        }
                        // parameter is inserted as its toString text with no quoting, so a
                        // JSONObject becomes an object literal and findElement yields try{
                        // findElement({"elemKey":"k",...}); }catch(e){}; a null parameter calls
                        // the function with no arguments.
                        String arg = parameter != null ? parameter.toString() : "";
                        // Errors thrown by the page function are swallowed inside the script
                        // itself.
                        String jsFunction = String.format("try{ %s(%s); }catch(e){}", functionName, arg);
                        webViewRef.get().evaluateJavascript(jsFunction, new ValueCallback() {
                            @Override
                            public void onReceiveValue(Object resultValue) {
                                String result = (String) resultValue;
                                SynoTorLog.debug(functionName + " = " + result);
                                if (callback != null) {
                                    callback.onReceiveValue(result);
                                }
                            }
                        });
                    } catch (Exception e) {
                        SynoTorLog.error(e.toString());
                        if (callback != null) {
                            callback.onReceiveValue(null);
                        }
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onReceiveValue(null);
            }
        }
    }

    /**
     * Applies the target's web ignore rules to the found descriptor and stores it on the target's
     * capture task, mutating and returning the same target; a null target is returned untouched.
     */
    public static ElementInfo bindElement(JsBridge jsBridge, ElementInfo target, ElementDescriptor bindingDescriptor) {
        if (target != null) {
            if (target.ignoreRules != null && target.ignoreRules.web != null) {
                bindingDescriptor.updateOptions(target.ignoreRules.web);
            }
            if (target.captureTask != null) {
                target.captureTask.descriptor = bindingDescriptor;
            }
        }
        return target;
    }
}
