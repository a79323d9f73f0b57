package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.api.ApiManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SdkServer;

/**
 * Analytics while the stats server can't be reached: the events are kept in an encrypted file
 * (written when the app goes to the background), sent in one batch after the next campaign
 * fetch, and the file is deleted. Events the app definition filters are never sent.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineEventsTest {
  // fetch_interval -1: coming back to the foreground fetches again
  static final String APP = "{'enabled':true,'__ctx__':{'app':{'runtime_config':{'events':{'enabled':true},"
      + "'fetch_interval':-1,'filtered_sdk_events':['view_transition']}}}}";

  @Test
  public void missedEventsAreKeptEncryptedAndSentInABatchAfterTheNextFetch() throws Exception {
    SdkServer server = new SdkServer();
    server.addApp("app-key", new JSONObject(APP));
    AuthCache.sessionTimeout = 0;
    String unreachable; // a port nothing listens on
    try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      unreachable = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closed.getLocalPort() + "/stats/";
    }
    SdkHarness sdk = SdkHarness.start(server, "app-key", "secret");
    // the session starts on the main looper, which runs only from the first await on
    NetworkClient.statsUrl = unreachable;
    File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "events");
    SdkHarness.await("the session event kept", () -> api().eventStore != null
        && api().eventStore.pendingEvents.size() == 1);

    sdk.activity.pause().stop();
    SdkHarness.await("one events file", () -> dir.listFiles() != null && dir.listFiles().length == 1);
    String stored = new String(Files.readAllBytes(dir.listFiles()[0].toPath()));
    assertFalse(stored, stored.contains("session_started"));

    server.pointSdkAtIt();
    sdk.activity.start().resume();
    SdkHarness.await("the file sent and deleted", () -> !server.events("app_entered_bg").isEmpty() && dir.listFiles().length == 0);
    JSONArray batch = null;
    for (SdkServer.Request request : server.requests("POST", "/stats/events")) {
      if (request.data() instanceof JSONArray) {
        batch = (JSONArray) request.data();
      }
    }
    assertEquals(2, batch.length());
    assertEquals("session_started", batch.getJSONObject(0).getString("type"));
    assertEquals("app_entered_bg", batch.getJSONObject(1).getString("type"));
    assertEquals("1", batch.getJSONObject(0).getString("offline"));
    assertEquals("1", batch.getJSONObject(1).getString("offline"));
    assertEquals("0", sdk.awaitEvents("app_entered_fg", 1).get(0).getString("offline"));
    assertEquals(1, server.events("app_entered_bg").size());
    assertTrue(server.events("view_transition").isEmpty());
  }

  static ApiManager api() {
    return ApiManager.getInstance();
  }
}
