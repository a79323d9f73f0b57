/*
 * Checks that the session begun at start keeps its id while the activity goes to the background
 * and comes back, and that a new id comes only when the application itself restarts. SdkHarness
 * starts the SDK against an SdkServer holding one enabled app, and each assertion reads events the
 * SDK has posted, awaited by name.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
  @Test
  public void sessionFollowsTheAppToTheBackgroundAndBackAndStartsOverOnRestart() throws Exception {
    SdkServer server = new SdkServer();
    // The app definition turns events on under __ctx__.app.runtime_config, and every check below
    // reads posted events.
    server.addApp("app-key", new JSONObject("{\"enabled\":true,\"__ctx__\":{\"app\":{\"runtime_config\":{\"events\":{\"enabled\":true}}}}}"));
    SdkHarness sdk = SdkHarness.start(server, "app-key", "secret");

    String session = sdk.awaitEvents("session_started", 1).get(0).getString("session_id");
    JSONObject transition = sdk.awaitEvents("view_transition", 1).get(0);
    assertTrue(transition.toString(), transition.getString("to_view").contains("MainActivity"));

    // Pausing and then stopping the activity sends the app to the background, and the
    // app_entered_bg event must still carry the first session's id.
    sdk.activity.pause().stop();
    assertEquals(session, sdk.awaitEvents("app_entered_bg", 1).get(0).getString("session_id"));
    sdk.activity.restart().resume();
    sdk.awaitEvents("app_entered_fg", 1);
    // The campaign decisions run again: a pass takes up a triggered campaign (here an unknown one).
    PromotionManager2.getInstance().triggeredPromotionId = "999";
    // The test waits only for the pass to clear the field back to null, since the id "999" names
    // no campaign.
    SdkHarness.await("a decision pass after coming back", () -> PromotionManager2.getInstance().triggeredPromotionId == null);
    // Still one session_started after coming back, so the return continued the old session.
    assertEquals(1, sdk.events("session_started").size());

    ApplicationHolder.restart(false);
    // Index 1 is the session begun by the restart, and its id must differ from the first.
    List<JSONObject> started = sdk.awaitEvents("session_started", 2);
    assertNotEquals(session, started.get(1).getString("session_id"));
  }
}
