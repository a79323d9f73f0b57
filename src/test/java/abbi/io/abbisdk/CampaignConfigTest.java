/*
 * Checks the campaign fetch against a stubbed server. Each enabled campaign gets its content
 * fetched once, the campaigns are ordered by descending priority, and the results are stored; a
 * second fetch downloads only a campaign whose revision changed.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class CampaignConfigTest {
  /**
   * The revision is "r" plus the id; the second fetch below changes it for 101 alone.
   */
  static JSONObject campaign(String id, int priority) throws Exception {
    return new JSONObject().put("_id", id).put("revision_id", "r" + id).put("priority", priority).put("trigger", 1)
        .put("cap", 3).put("enabled", true).put("name", "campaign " + id);
  }

  static JSONObject content(String id) throws Exception {
    return new JSONObject().put("cls", "PROMOTION_BUILDER").put("version", 1).put("_id", id).put("name", "campaign " + id);
  }

  @Test
  public void campaignsAreFetchedKeptByPriorityAndStored() throws Exception {
    SdkServer server = new SdkServer();
    server.addApp("app-key", new JSONObject("{\"enabled\":true,\"__ctx__\":{\"app\":{\"runtime_config\":{\"events\":{\"enabled\":true}}}}}"));
    server.addCampaign(campaign("101", 1), content("101"));
    server.addCampaign(campaign("102", 5), content("102"));
    server.addCampaign(campaign("103", 3), content("103"));
    // Disabled, so its content is never requested.
    server.addCampaign(campaign("104", 7).put("enabled", false), content("104"));
    List<String> broadcasts = new CopyOnWriteArrayList<>();
    EventBroadcaster.Listener listener = (name, extras) -> broadcasts.add(name);
    // The DATA_FETCHED broadcast marks the end of each fetch, and it is what the waits below poll
    // for.
    EventBroadcaster.instance.register(listener, "synotor.sdk.DATA_FETCHED");

    SdkHarness.start(server, "app-key", "secret");
    SdkHarness.await("DATA_FETCHED", () -> broadcasts.contains("synotor.sdk.DATA_FETCHED"));

    for (String id : Arrays.asList("101", "102", "103")) {
      assertEquals(1, server.requests("GET", "/api/promotions/" + id).size());
    }
    assertEquals(0, server.requests("GET", "/api/promotions/104").size());
    PromotionManager3 state = PromotionDataManager.instance.promoState;
    // Ordered by priority, highest first: 102 (5), 103 (3), 101 (1). The disabled 104 is absent.
    assertEquals(Arrays.asList("102", "103", "101"), state.delayedIds);
    assertNotNull(PromotionManager2.getInstance().repeatingTask);
    String[] stored = read("102");
    assertEquals("campaign 102", new JSONObject(stored[0]).optString("name"));
    // The stored list keeps all four entries under "*", the disabled one included.
    assertEquals(4, new JSONObject(stored[1]).getJSONArray("*").length());

    // A new fetch takes again only the campaign whose revision changed; the others come from storage.
    server.addCampaign(campaign("101", 9).put("revision_id", "r101b"), content("101").put("version", 2));
    // Cleared so the wait sees the broadcast of this second fetch.
    broadcasts.clear();
    ApplicationHolder.fetchData(false);
    SdkHarness.await("DATA_FETCHED again", () -> broadcasts.contains("synotor.sdk.DATA_FETCHED"));
    // 101 is fetched a second time, while 102, whose revision is unchanged, is not.
    assertEquals(2, server.requests("GET", "/api/promotions/101").size());
    assertEquals(1, server.requests("GET", "/api/promotions/102").size());
    // With priority 9, 101 now comes first.
    assertEquals(Arrays.asList("101", "102", "103"), PromotionDataManager.instance.promoState.delayedIds);
    assertEquals(2, new JSONObject(read("101")[0]).optInt("version"));
  }

  /** The stored content of the campaign and the stored campaign list, read off the main thread as the SDK does. */
  static String[] read(String id) throws Exception {
    String[] stored = new String[2];
    // The reads run on a separate thread, and join() waits for them before the array is returned.
    Thread reader = new Thread(() -> {
      stored[0] = PromoStore.getInstance().getDbValue(id);
      stored[1] = SecureDataStore.getInstance().readSecureString("PROMOTION_DATA");
    });
    reader.start();
    reader.join();
    return stored;
  }
}
