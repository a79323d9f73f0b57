/*
 * Opens MainActivity with an intent per deep link and lets the activity's setup handle it, then
 * checks the effect through SDK state or the server's requests. The commands set the user id, a
 * public attribute, a private attribute, send a goal and a tracked event, trigger a campaign and
 * restart the SDK. The four refused links are checked only through the final goal count of two.
 * Order matters: the user id is set before the attribute post that carries it, and the restart
 * comes last so that every users post can be checked for the private attribute.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;

import fr.minetor.pro.MainActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SdkServer;

/**
 * Links to MainActivity with the SDK's scheme (com.synotor.<app key>), handled as the activity
 * starts: each command, then links that are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
  /**
   * Sets up a fresh MainActivity for each link, with the link as the intent's data.
   */
  static void open(String link) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    intent.setData(Uri.parse(link));
    Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /**
   * Returns the first event with this goal_id, or null. Goals and tracked events are both found
   * among the server's goal events by their id.
   */
  static JSONObject goal(List<JSONObject> events, String id) {
    for (JSONObject event : events) {
      if (id.equals(event.optString("goal_id"))) {
        return event;
      }
    }
    return null;
  }

  @Test
  public void eachCommandActsAndOtherLinksAreRefused() throws Exception {
    SdkServer server = new SdkServer();
    server.addApp("app-key", new JSONObject("{\"enabled\":true,\"__ctx__\":{\"app\":{\"runtime_config\":{\"events\":{\"enabled\":true}}}}}"));
    server.addCampaign(CampaignShowTest.entry("200", 0, 1), CampaignShowTest.content("PROMOTION_BUILDER",
        "\"0\":{\"type\":\"text\",\"text\":\"Linked\",\"style\":{}}"));
    server.campaignContext = new JSONObject("{\"promotions\":{\"200\":{\"filter\":{}}}}");
    SdkHarness sdk = SdkHarness.start(server, "app-key", "secret");
    String firstSession = sdk.awaitEvents("session_started", 1).get(0).getString("session_id");
    // The scheme is the fixed prefix followed by the app key the SDK was started with.
    String link = "com.synotor.app-key://link/";

    open(link + "set_user_id/u-7");
    SdkHarness.await("user id", () -> "u-7".equals(UserData.getInstance().userId));
    open(link + "set_user_attribute?color=red");
    SdkHarness.await("attribute sent", () -> !server.users.isEmpty());
    // The first users post carries both the attribute and the user id set by the earlier link.
    assertEquals("red", server.users.get(0).getJSONObject("__attributes__").getString("color"));
    assertEquals("u-7", server.users.get(0).getString("app_user_id"));
    open(link + "set_private_user_attribute?pin=42");
    // The private attribute is checked here only in allAttributes; the loop at the end checks that
    // no users post contains it.
    SdkHarness.await("private attribute", () -> "42".equals(UserData.getInstance().userAttributes.allAttributes.get("pin")));

    // Refused: another app's key, no key, another scheme, a command the SDK doesn't know.
    open("com.synotor.other-key://link/send_goal/g-other");
    open("com.synotor://link/send_goal/g-nokey");
    open("shop://link/send_goal/g-scheme");
    open(link + "send_goals/g-unknown");

    // Query parameters become the goal's attributes, so x=1 arrives as the string "1", with
    // trigger API.
    open(link + "send_goal/g-1?x=1");
    open(link + "send_tracked_event/t-1");
    SdkHarness.await("goal and tracked event", () -> goal(server.events("goal"), "g-1") != null
        && goal(server.events("goal"), "t-1") != null);
    JSONObject g1 = goal(server.events("goal"), "g-1");
    assertEquals("API", g1.getString("trigger"));
    assertEquals("1", g1.getJSONObject("__attributes__").getString("x"));
    // Only two goals arrive, so none of the four refused links sent one.
    assertEquals(2, server.events("goal").size());

    // 200 has trigger 0, so only this link gets it shown.
    open(link + "trigger_campaign/200");
    SdkHarness.await("linked campaign shown", () -> CampaignShowTest.last(server.events("promo_imp"), "200") != null);

    // The restart begins a session with a new id and fetches the app definition a second time,
    // giving two GET /api/apps requests.
    open(link + "restart_sdk");
    List<JSONObject> sessions = sdk.awaitEvents("session_started", 2);
    assertFalse(firstSession.equals(sessions.get(1).getString("session_id")));
    assertEquals(2, server.requests("GET", "/api/apps").size());
    for (JSONObject users : server.users) {
      assertFalse(users.toString().contains("pin"));
    }
  }
}
