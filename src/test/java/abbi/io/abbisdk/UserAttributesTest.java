package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.DynamicFromObject;
import com.facebook.react.bridge.JavaOnlyMap;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/**
 * User id and attributes as JavaScript hands them to the SDK's module: public ones are stored and
 * posted to "users", private ones stay on the device (a goal rule reads one) and are never sent.
 */
@RunWith(RobolectricTestRunner.class)
public class UserAttributesTest {
  static final String APP = "{'enabled':true,'__ctx__':{'app':{'runtime_config':{'events':{'enabled':true}},"
      + "'actions':[{'type':'send_goal','goal_id':'g-private','expression':\"APP(iban) == 'FR76-1'\",'attributes':{}}]}}}";

  @Test
  public void userIdAndAttributesAreStoredPublicOnesPostedPrivateOnesNeverSent() throws Exception {
    SdkServer server = new SdkServer();
    server.addApp("app-key", new JSONObject(APP));
    SdkHarness sdk = SdkHarness.start(server, "app-key", "secret");
    sdk.awaitEvents("session_started", 1);

    sdk.module.setUserId("user-42");
    sdk.module.setUserAttribute("plan", new DynamicFromObject("gold"));
    sdk.module.setUserAttribute("seats", new DynamicFromObject(3.0));
    sdk.module.setUserAttribute("address", new DynamicFromObject(JavaOnlyMap.of("city", "Lyon")));
    sdk.module.setPrivateUserAttributes(JavaOnlyMap.of("iban", "FR76-1"));
    SdkHarness.await("the attributes posted", () -> posted(server, "address") != null);

    assertEquals("gold", posted(server, "plan").getJSONObject("__attributes__").get("plan"));
    assertEquals(3, posted(server, "seats").getJSONObject("__attributes__").getInt("seats"));
    assertEquals("Lyon", posted(server, "address").getJSONObject("__attributes__").getJSONObject("address").get("city"));
    assertEquals("user-42", posted(server, "plan").optString("app_user_id"));
    PromoStore store = PromoStore.getInstance();
    assertEquals("user-42", store.prefsHelper.getPreference(store.prefsName, "userId"));
    assertEquals("gold", offMain(() -> store.getPrefObject("SP_PUBLIC_ATTRIBUTE", "plan")));
    assertEquals(3, offMain(() -> store.getPrefObject("SP_PUBLIC_ATTRIBUTE", "seats")));

    // a null value clears the attribute, in storage and on the server
    sdk.module.setUserAttribute("seats", new DynamicFromObject(null));
    SdkHarness.await("seats cleared", () -> posted(server, "seats").optJSONObject("__attributes__").isNull("seats"));
    assertNull(offMain(() -> store.getPrefObject("SP_PUBLIC_ATTRIBUTE", "seats")));

    // the private attribute is used on the device: the rule reading it sends its goal
    sdk.awaitEvents("goal", 1);
    assertEquals("g-private", server.events("goal").get(0).getString("goal_id"));
    for (SdkServer.Request request : server.requests) {
      assertFalse(request.toString(), request.toString().contains("FR76-1"));
    }
    assertTrue(server.events("goal").get(0).getJSONObject("__attributes__").toString().contains("gold"));
  }

  /** The latest users post that carries this attribute, or null. */
  static JSONObject posted(SdkServer server, String name) {
    JSONObject found = null;
    for (JSONObject user : server.users) {
      JSONObject attributes = user.optJSONObject("__attributes__");
      if (attributes != null && attributes.has(name)) {
        found = user;
      }
    }
    return found;
  }

  /** Storage refuses reads on the main thread. */
  static Object offMain(Supplier<Object> read) throws Exception {
    return CompletableFuture.supplyAsync(read).get();
  }
}
