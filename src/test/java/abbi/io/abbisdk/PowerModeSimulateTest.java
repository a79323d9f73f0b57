/*
 * Checks a simulate run after relaunch, with no login. Preferences seeded as the simulate choice
 * would leave them make the SDK send simulate mode, campaign 55 and goal 7 in the encoded pmode
 * query of its app request. The filter dialog then shows only the chosen campaign's message, a
 * toast follows once a user attribute meets the goal's expression, and picking Stop simulate
 * clears the stored id lists.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.PowerModeSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.SdkServer;

/**
 * Power mode, simulate, once the app was relaunched to simulate: the campaigns and goals chosen in
 * power mode are stored, the server filters for them, the filter messages and reached goals show.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerModeSimulateTest {
  @Test
  public void aSimulatedRunShowsTheServersFilterMessageAndTheGoalReachedUntilStopped() throws Exception {
    // What the simulate choice stored before the relaunch (campaign 55, goal 7 named "Gold plan").
    SharedPreferences stored = RuntimeEnvironment.getApplication()
        .getSharedPreferences("io.abbi.abbisdk.default__wm__" + Hasher.hash("app-key"), 0);
    // Ids are stored comma-terminated ("55," and "7,"), goal names as a JSON map from id to name.
    stored.edit().putString("POWER_MODE_SIMULATE_PROMOTIONS", "55,").putString("POWER_MODE_SIMULATE_GOALS_IDS", "7,")
        .putString("POWER_MODE_SIMULATE_GOALS_NAMES", "{\"7\":\"Gold plan\"}").commit();
    SdkServer server = new SdkServer();
    // The Gold plan goal fires when the public attribute plan equals 'gold', which the test sets
    // further down.
    server.addApp("app-key", new JSONObject("{'enabled':true,'__ctx__':{'app':{'runtime_config':{'events':{'enabled':true}},"
        + "'actions':[{'type':'send_goal','goal_id':'Gold plan','expression':\"APP_PUBLIC(plan) == 'gold'\",'attributes':{}}]}}}"));
    server.simulateFilters.put("55", "Pay flow: the user is not in segment Gold");
    // Campaign 56 was not chosen, so its message must not reach the dialog checked below.
    server.simulateFilters.put("56", "Other: not chosen, not shown");
    SdkHarness sdk = SdkHarness.start(server, "app-key", "secret");

    AlertDialog filtered = dialogTitled("Campaign Segmentation Failed");
    // Each filter message shows as a line starting with "- "; trim drops surrounding whitespace.
    assertEquals("- Pay flow: the user is not in segment Gold", text(filtered, android.R.id.message).trim());
    // The pmode query of the first GET /api/apps is Base64 of a JSON object, decoded here as
    // UTF-8.
    JSONObject pmode = new JSONObject(new String(Base64.getDecoder().decode(
        server.requests("GET", "/api/apps").get(0).query.get("x-abbi-pmode")), StandardCharsets.UTF_8));
    assertEquals("simulate", pmode.getString("mode"));
    // Ids go out as numbers although they were stored as strings.
    assertEquals(55, pmode.getJSONArray("promotion_ids").getInt(0));
    assertEquals(7, pmode.getJSONArray("action_ids").getInt(0));
    filtered.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    // The simulated user reaches goal 7.
    sdk.module.setUserAttribute("plan", new com.facebook.react.bridge.DynamicFromObject("gold"));
    // The toast names the goal by its stored name, "Gold plan", not by id 7.
    awaitRunning("goal toast", () -> "Reached Tracked Event Gold plan".equals(ShadowToast.getTextOfLatestToast()));

    tapBubble();
    pick(dialogTitled("Simulate"), "Stop simulate");
    awaitState(StopSimulateEvent.class);
    // Stopping removes both stored id lists.
    assertNull(stored.getString("POWER_MODE_SIMULATE_PROMOTIONS", null));
    assertNull(stored.getString("POWER_MODE_SIMULATE_GOALS_IDS", null));
  }
}
