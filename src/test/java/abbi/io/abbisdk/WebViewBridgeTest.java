package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.jsbridge.JsBridge;

import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowWebView;

import stubs.SdkServer;

/**
 * A web view in the app's screen gets the JS bridge: set up, asked whether the bridge is loaded,
 * given the scripts the app definition names, then answers the page's messages. Robolectric's
 * WebView runs no JavaScript, so the test answers for the page: the isBridgeLoaded result and the
 * messages the page posts on its port.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest {
  static JSONObject script(SdkServer server, String file) throws Exception {
    server.assets.put("js/" + file, ("/* " + file + " */").getBytes(StandardCharsets.UTF_8));
    return new JSONObject().put("version", 1).put("url", server.baseUrl() + "/assets/js/" + file);
  }

  @Test
  public void theBridgeIsSetUpInjectedAndAnswersThePage() throws Exception {
    SdkServer server = new SdkServer();
    JSONObject app = new JSONObject("{\"enabled\":true,\"__ctx__\":{\"app\":{\"runtime_config\":{\"events\":{\"enabled\":true}},"
        + "\"attributes\":[{\"name\":\"plan\",\"scope\":\"APP_PUBLIC\"},{\"name\":\"pin\",\"scope\":\"APP_PRIVATE\"}]}}}");
    app.getJSONObject("__ctx__").put("scripts", new JSONObject()
        .put("wmm_js_utils_lib", script(server, "utils.js"))
        .put("wm_js_synotor_web", script(server, "web.js"))
        .put("wm_js_native_bridge_android", script(server, "native.js")));
    server.addApp("app-key", app);
    SdkHarness sdk = SdkHarness.start(server, "app-key", "secret");
    sdk.awaitEvents("session_started", 1);
    SdkHarness.await("scripts stored", () -> PromotionPrefs.readPromotionContent(sdk.activity.get(), "wm_js_native_bridge_android") != null);

    WebView web = new WebView(sdk.activity.get());
    ((ViewGroup) sdk.activity.get().findViewById(android.R.id.content)).addView(web, new ViewGroup.LayoutParams(400, 400));
    ShadowWebView page = shadowOf(web);
    SdkHarness.await("bridge asks the page", () -> String.valueOf(page.getLastEvaluatedJavascript()).contains("isBridgeLoaded()"));
    assertTrue(JsBridge.INSTANCE.webViewRef.get() == web);
    assertTrue(web.getSettings().getJavaScriptEnabled());

    // Not loaded yet: the stored scripts are injected, the native bridge last.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    SdkHarness.await("scripts injected", () -> "/* native.js */".equals(page.getLastEvaluatedJavascript()));
    SdkHarness.await("bridge asks again", () -> String.valueOf(page.getLastEvaluatedJavascript()).contains("isBridgeLoaded()"));
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    SdkHarness.await("message channel", () -> !page.getCreatedPorts().isEmpty() && JsBridge.INSTANCE.timersEnabled);
    assertTrue(JsBridge.INSTANCE.bridgeLoaded);

    RoboWebMessagePort port = page.getCreatedPorts().get(0)[1];
    port.postMessage(new WebMessage("{\"handler\":\"onScreenChange\",\"data\":\"https://shop.example/cart?id=3\"}"));
    SdkHarness.await("screen change sent", () -> {
      for (JSONObject event : server.events("view_transition")) {
        if (event.optString("to_view").endsWith("https%3A%2F%2Fshop.example%2Fcart")) {
          return true;
        }
      }
      return false;
    });

    // Only the attributes the app defines are taken; only the public ones are sent.
    port.postMessage(new WebMessage("{\"handler\":\"onAppDataLoaded\",\"data\":\"{\\\"plan\\\":\\\"gold\\\",\\\"pin\\\":\\\"1234\\\",\\\"other\\\":\\\"x\\\"}\"}"));
    SdkHarness.await("public attribute sent", () -> !server.users.isEmpty());
    SdkHarness.await("private attribute kept", () -> "1234".equals(UserData.getInstance().userAttributes.allAttributes.get("pin")));
    JSONObject sent = server.users.get(0).getJSONObject("__attributes__");
    assertEquals("gold", sent.getString("plan"));
    assertFalse(sent.has("pin"));
    assertFalse(sent.has("other"));
    assertFalse(UserData.getInstance().userAttributes.allAttributes.containsKey("other"));

    // The web view leaves the screen: the next check kills the bridge and clears the page's screen.
    ((ViewGroup) web.getParent()).removeView(web);
    SdkHarness.await("bridge checks again", () -> String.valueOf(page.getLastEvaluatedJavascript()).contains("isBridgeLoaded()"));
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    SdkHarness.await("bridge killed", () -> String.valueOf(page.getLastEvaluatedJavascript()).contains("killBridge()"));
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    SdkHarness.await("web view let go", () -> JsBridge.INSTANCE.webViewRef == null);
    assertEquals(null, ApiManager.getInstance().viewTracker.url);
  }
}
