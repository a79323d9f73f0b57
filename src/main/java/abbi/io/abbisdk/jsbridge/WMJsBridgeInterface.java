/*
 * Receives calls from JavaScript in a WebView and fans them out to listeners that callers add to
 * three public collections. Callbacks come either directly through the @JavascriptInterface
 * methods or through handleMessage, which looks up a same-named public method by reflection.
 * Element callbacks parse the payload into an ElementDescriptor and notify only the listeners
 * stored under that descriptor's key. Screen callbacks go to every screen listener, and clicks
 * from onElementClicked go to every click listener. Apart from onScreenElementClicked, each
 * callback catches its own exceptions and logs them, so failures do not propagate back to the
 * caller.
 */
package abbi.io.abbisdk.jsbridge;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.ApplicationHolder;
import abbi.io.abbisdk.AppDefinition;
import abbi.io.abbisdk.AppInspector;
import abbi.io.abbisdk.ActionItem;
import abbi.io.abbisdk.AttributeEvent;
import abbi.io.abbisdk.ElementDescriptor;
import abbi.io.abbisdk.SynoTorLog;
import abbi.io.abbisdk.ViewHelper2;

import android.app.Application;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Receives the JS bridge messages of a web view and passes them to the registered listeners.
 */
public class WMJsBridgeInterface {

    public interface ElementListener {
        void onElementClick(ElementDescriptor el);
        void onElementFocusOut(ElementDescriptor el);
        void onElementEditorAction(ElementDescriptor el);
        void onElementFrameChanged(ElementDescriptor el);
        void onElementVisibilityChanged(ElementDescriptor el);
    }

    public interface ClickListener {
        void onElementClicked2(ElementDescriptor el);
    }

    public interface ScreenListener {
        void onScreenChanged(String screenName);

        void onScreenCleared();

        void onScreenElementsVisibilityChanged(HashMap<String, Visibility> elements);

        void onScreenElementClicked2(String elementName);
    }

    public enum Visibility {
        VISIBLE, INVISIBLE, GONE
    }

    /**
     * Lookups use ElementDescriptor.key, so an element event whose key has no entry here is
     * dropped without any log.
     */
    public final HashMap<String, ArrayList<ElementListener>> mElementListeners;
    public final ArrayList<ScreenListener> mScreenListeners;
    public final ArrayList<ClickListener> mClickListeners;
    /**
     * Held weakly so the bridge does not keep the WebView alive; it is passed with every element
     * payload to ElementDescriptor.
     */
    public final WeakReference<WebView> mWebView;

    public WMJsBridgeInterface(final WebView webView) {
        mElementListeners = new HashMap<>();
        mScreenListeners = new ArrayList<>();
        mClickListeners = new ArrayList<>();
        mWebView = new WeakReference<>(webView);
    }

    // invokes the method of this class named by "handler", with "data" as its argument if present
    public void handleMessage(final JSONObject js) {
        try {
            // For example, {"handler":"onScreenChange","data":"Home"} resolves
            // onScreenChange(String) and calls it with "Home".
            final String handler = js.optString("handler");
            // The null fallback lets a missing "data" key be told apart from an empty string,
            // which still takes the one-argument path.
            final String value = js.optString("data", null);
            if (!TextUtils.isEmpty(handler)) {
                if (value != null) {
                    // getMethod only finds public methods and throws NoSuchMethodException for an
                    // unknown name; that exception, and any InvocationTargetException from the
                    // target, ends in the catch below.
                    Method m = WMJsBridgeInterface.class.getMethod(handler, String.class);
                    if (m != null) {
                        m.invoke(this, value);
                    }
                } else {
                    Method m = WMJsBridgeInterface.class.getMethod(handler);
                    if (m != null) {
                        m.invoke(this);
                    }
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(e.toString());
        }
    }

    @JavascriptInterface
    public void onElementClicked(final String json) {
        try{
            if(mClickListeners!=null) {
                // One descriptor is built and shared by all click listeners; if a listener throws,
                // the remaining listeners are skipped and the raw json is logged.
                ElementDescriptor d = new ElementDescriptor(json, ViewHelper2.locationOrZero(mWebView));
                for (ClickListener l : mClickListeners) {
                    l.onElementClicked2(d);
                }
            }
        }
        catch (Exception ex){
            SynoTorLog.error("WMJsBridgeInterface", "onElementClicked: " + json);
        }
    }

    @JavascriptInterface
    public void onScreenChange(final String screenName) {
        try {
            // A listener that throws stops delivery to the listeners after it.
            for (ScreenListener l : mScreenListeners) {
                l.onScreenChanged(screenName);
            }
        } catch (Exception e) {
            SynoTorLog.error("WMJsBridgeInterface", e.toString());
        }
    }

    @JavascriptInterface
    public void onScreenElementClicked(final String elementName) {
        // This method has no try block, so an exception from a listener propagates to the
        // JavaScript caller.
        if (elementName == null) {
            return;
        }

        for (ScreenListener l : mScreenListeners) {
            l.onScreenElementClicked2(elementName);
        }
    }

    @JavascriptInterface
    public void onAppDataLoaded(final String s) {
        // check which of the received keys are defined attributes
        try {
            // Without a remote config the payload is ignored and never parsed.
            final AppDefinition appDefinition = AppInspector.getInstance().remoteConfig;
            if (appDefinition != null) {
                final ArrayList<ActionItem> iterable = appDefinition.attributes;
                final JSONObject js = new JSONObject(s);
                for (Iterator<String> iter = js.keys(); iter.hasNext(); ) {
                    final String key = iter.next();
                    for (ActionItem act : iterable) {
                        // Matching ignores case, so a received key "Email" matches attribute
                        // "email", but the key is forwarded with its received casing; two matching
                        // attributes would forward it twice.
                        if (act.getName() != null && act.getName().toLowerCase().equals(key.toLowerCase())) {
                            final String scope = act.scope;
                            // Attributes whose scope starts with "APP_PUBLIC" are stored through
                            // ABBI.setUserAttribute; all others, including those with a null
                            // scope, are dispatched as an AttributeEvent.
                            if (scope != null && scope.startsWith("APP_PUBLIC")) {
                                ABBI.setUserAttribute(key, js.optString(key));
                            } else {
                                final String value = js.optString(key);
                                final Application application = ApplicationHolder.application;
                                ApplicationHolder.dispatch(new AttributeEvent(key, value));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("WMJsBridgeInterface", "FAILED onAppDataLoaded: " + s);
        }
    }

    @JavascriptInterface
    public void onTrackElementChangedFrame(final String json) {
        try {
            // Any exception from building the descriptor or from a listener is caught below, and
            // only the raw json is logged.
            final ElementDescriptor elDescriptor = new ElementDescriptor(json, ViewHelper2.locationOrZero(mWebView));
            // check if key exist in map:
            final String key = elDescriptor.key;
            final ArrayList<ElementListener> al = mElementListeners.get(key);
            if (al != null) {
                for (ElementListener trackedView : al) {
                    trackedView.onElementFrameChanged(elDescriptor);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("WMJsBridgeInterface", "FAILED onTrackElementChangedFrame: " + json);
        }
    }

    @JavascriptInterface
    public void onTrackElementChangedVisibility(final String json) {
        try {
            final ElementDescriptor elDescriptor = new ElementDescriptor(json, ViewHelper2.locationOrZero(mWebView));
            final String key = elDescriptor.key;
            final ArrayList<ElementListener> al = mElementListeners.get(key);
            // The size check skips keys registered with an empty list; the behavior is the same as
            // the plain null check in the frame and click handlers.
            if (al != null && al.size() > 0) {
                for (ElementListener trackedView : al) {
                    trackedView.onElementVisibilityChanged(elDescriptor);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("WMJsBridgeInterface", "onTrackElementChangedVisibility: " + json);
        }
    }


    @JavascriptInterface
    public void onTrackElementClicked(final String json) {
        try {
            // If a listener throws, the later listeners for the same key are not called.
            final ElementDescriptor elDescriptor = new ElementDescriptor(json, ViewHelper2.locationOrZero(mWebView));
            // check if key exist in map:
            final String key = elDescriptor.key;
            final ArrayList<ElementListener> al = mElementListeners.get(key);
            if (al != null) {
                for (ElementListener trackedView : al) {
                    trackedView.onElementClick(elDescriptor);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("WMJsBridgeInterface", e.toString());
        }
    }

    @JavascriptInterface
    public void onTrackElementEditorAction(final String json) {
        try {
            final ElementDescriptor elDescriptor = new ElementDescriptor(json, ViewHelper2.locationOrZero(mWebView));
            // check if key exist in map:
            final String key = elDescriptor.key;
            final ArrayList<ElementListener> al = mElementListeners.get(key);
            if (al != null && al.size() > 0) {
                for (ElementListener it : al) {
                    it.onElementEditorAction(elDescriptor);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("WMJsBridgeInterface", e.toString());
        }
    }

    @JavascriptInterface
    public void onTrackElementFocusOut(final String json) {
        try {
            final ElementDescriptor elDescriptor = new ElementDescriptor(json, ViewHelper2.locationOrZero(mWebView));
            // check if key exist in map:
            final String key = elDescriptor.key;
            final ArrayList<ElementListener> al = mElementListeners.get(key);
            if (al != null && al.size() > 0) {
                for (ElementListener it : al) {
                    it.onElementFocusOut(elDescriptor);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("WMJsBridgeInterface", "onTrackElementFocusOut: " + json);
        }
    }

    @JavascriptInterface
    public void onScreenElementsChangedVisibility(final String json) {
        try {
            final JSONObject js = new JSONObject(json);
            final HashMap<String, Visibility> payload = new HashMap<>();
            for (Iterator<String> iter = js.keys(); iter.hasNext(); ) {
                final String key = iter.next();
                // optInt yields 0 for non-numeric values, so {"a":1,"b":0,"c":2,"d":"x"} maps to
                // VISIBLE, INVISIBLE, GONE and INVISIBLE.
                final int visibility = js.optInt(key);
                Visibility v = Visibility.GONE;
                switch (visibility) {
                    case 1:
                        v = Visibility.VISIBLE;
                        break;
                    case 0:
                        v = Visibility.INVISIBLE;
                        break;
                    default:
                }
                payload.put(key, v);
            }

            // The same map instance goes to every screen listener, so a change made by one
            // listener is seen by the listeners after it.
            for (ScreenListener l : mScreenListeners) {
                l.onScreenElementsVisibilityChanged(payload);
            }
        } catch (Exception e) {
            SynoTorLog.error("WMJsBridgeInterface", e.toString());
        }
    }
}
