/*
 * Starts the SDK, keeps the first session's goal tracker, and restarts through a restart_sdk link.
 * It then checks that the old tracker has no sample task and is no longer registered with the
 * event broadcaster under its toString key. The goal rule fires when the public plan attribute
 * equals gold. The test sets plan once, then sets another attribute and waits for that later users
 * post before checking that only one goal was sent.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.DynamicFromObject;

import fr.minetor.pro.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/**
 * A restart of the SDK (deep link restart_sdk) replaces the rule-based goal tracker: the old one
 * is stopped and no longer hears the foreground broadcasts that would set it sampling again, so a
 * goal is sent once.
 */
@RunWith(RobolectricTestRunner.class)
public class GoalsRestartTest {
  /**
   * The JSON uses single quotes, which org.json accepts. The expression sits in escaped double
   * quotes because it holds single quotes itself.
   */
  static final String APP = "{'enabled':true,'__ctx__':{'app':{'runtime_config':{'events':{'enabled':true}},'actions':["
      + "{'type':'send_goal','goal_id':'g-gold','expression':\"APP_PUBLIC(plan) == 'gold'\",'attributes':{}}]}}}";

  @Test
  public void aRestartStopsTheOldGoalTracker() throws Exception {
    SdkServer server = new SdkServer();
    server.addApp("app-key", new JSONObject(APP));
    SdkHarness sdk = SdkHarness.start(server, "app-key", "secret");
    sdk.awaitEvents("session_started", 1);
    RuleBasedGoalTracker first = AppInspector.getInstance().sessionSettings;

    Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("com.synotor.app-key://sdk/restart_sdk"))).setup();
    sdk.awaitEvents("session_started", 2);
    // The restart installs a new tracker object, not the first one reset.
    assertNotSame(first, AppInspector.getInstance().sessionSettings);
    assertNull(first.sampleTask);
    assertFalse(EventBroadcaster.instance.listeners.containsKey(first.toString()));

    sdk.module.setUserAttribute("plan", new DynamicFromObject("gold"));
    sdk.awaitEvents("goal", 1);
    sdk.module.setUserAttribute("seats", new DynamicFromObject(2.0));
    // Waiting for this later post gives any tracker still sampling a chance to send again before
    // the goal count is read.
    SdkHarness.await("a later users post", () -> UserAttributesTest.posted(server, "seats") != null);
    assertEquals(1, server.events("goal").size());
  }
}
