/*
 * Checks that the SDK stops after its app lookup when the key is unknown. It then checks that the
 * SDK stops again after a restart when the key is known but the app is disabled, with no further
 * requests or events sent.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class AppCheckTest {
  @Test
  public void anUnknownKeyOrADisabledAppStopsTheSdkWithNothingFurtherFetched() throws Exception {
    SdkServer server = new SdkServer();
    server.addApp("app-key", new JSONObject("{\"enabled\":true,\"__ctx__\":{\"app\":{\"runtime_config\":{\"events\":{\"enabled\":true}}}}}"));

    SdkHarness.start(server, "other-key", "secret");
    SdkHarness.await("stopped on the unknown key", () -> ApplicationHolder.campaignsBlocked);
    // Only the app lookup reached the server, and no remote config was kept.
    assertEquals(1, server.requests.size());
    assertEquals("/api/apps", server.requests.get(0).path);
    assertNull(AppInspector.getInstance().remoteConfig);

    // The server now knows the key, with the app disabled; a restart asks again.
    server.addApp("other-key", new JSONObject("{\"enabled\":false,\"__ctx__\":{\"app\":{\"runtime_config\":{\"events\":{\"enabled\":true}}}}}"));
    // Cleared so the next wait sees the block set again by the restart rather than the earlier
    // one.
    ApplicationHolder.campaignsBlocked = false;
    ApplicationHolder.restart(true);
    SdkHarness.await("stopped on the disabled app", () -> ApplicationHolder.campaignsBlocked);
    assertEquals(2, server.requests.size());
    assertEquals("/api/apps", server.requests.get(1).path);
    assertNull(AppInspector.getInstance().session);
    // The disabled app also left no session and sent no events.
    assertTrue(server.events.isEmpty());
  }
}
