// Starts the server stand-in with a campaign data file of stubs/campaigns, then the app under
// Robolectric and the SDK through RNSynoTorSdkModule as JavaScript would, and prints what the SDK
// fetched, stored and posted. Run:
//   mvn -q test -Dtest=StartSdk -Dsurefire.failIfNoSpecifiedTests=false [-Dcampaigns=stubs/campaigns/demo.json]
package stubs;

import abbi.io.abbisdk.EventBroadcaster;
import abbi.io.abbisdk.PromoStore;
import abbi.io.abbisdk.PromotionDataManager;
import abbi.io.abbisdk.PromotionManager3;
import abbi.io.abbisdk.SdkHarness;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartSdk {
  @Test
  public void start() throws Exception {
    String file = System.getProperty("campaigns", "stubs/campaigns/demo.json");
    JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    SdkServer server = load(data);
    System.out.println("Server stand-in at " + server.baseUrl() + " with " + file);

    List<String> broadcasts = new CopyOnWriteArrayList<>();
    EventBroadcaster.Listener listener = (name, extras) -> broadcasts.add(name);
    EventBroadcaster.instance.register(listener, "synotor.sdk.DATA_FETCHED");
    SdkHarness.start(server, data.getString("appKey"), data.optString("secret"));
    SdkHarness.await("the campaigns fetched", () -> broadcasts.contains("synotor.sdk.DATA_FETCHED"));
    SdkHarness.await("session_started posted", () -> !server.events("session_started").isEmpty());

    System.out.println("Fetched:");
    for (SdkServer.Request request : server.requests) {
      if (request.method.equals("GET")) {
        System.out.println("  GET " + request.path);
      }
    }
    PromotionManager3 campaigns = PromotionDataManager.instance.promoState;
    System.out.println("Campaigns kept, by priority: " + campaigns.delayedIds + ", launchers: " + campaigns.staticIds);
    System.out.println("Stored:");
    List<String> stored = new ArrayList<>();
    Thread reader = new Thread(() -> {
      for (String id : server.campaigns.keySet()) {
        stored.add("  campaign " + id + ": " + PromoStore.getInstance().getDbValue(id));
      }
      Set<String> contexts = new LinkedHashSet<>();
      for (JSONObject map : server.translations.values()) {
        map.keys().forEachRemaining(contexts::add);
      }
      for (String context : contexts) {
        stored.add("  translations " + context + ": " + PromoStore.getInstance().getDbPromoMap(context));
      }
    });
    reader.start();
    reader.join();
    stored.forEach(System.out::println);
    System.out.println("Posted:");
    for (JSONObject event : server.events) {
      System.out.println("  event " + event.optString("type") + " (session " + event.optString("session_id") + ", to_view "
          + event.optString("to_view") + ")");
    }
    for (JSONObject user : server.users) {
      System.out.println("  users " + user.optJSONObject("__attributes__"));
    }
  }

  /** A server stand-in holding the data file's app, campaign list, contents and translations. */
  static SdkServer load(JSONObject data) throws Exception {
    SdkServer server = new SdkServer();
    server.addApp(data.getString("appKey"), data.getJSONObject("app"));
    server.campaignContext = data.optJSONObject("context") != null ? data.getJSONObject("context") : new JSONObject();
    JSONArray campaigns = data.optJSONArray("campaigns");
    for (int i = 0; campaigns != null && i < campaigns.length(); i++) {
      server.addCampaign(campaigns.getJSONObject(i).getJSONObject("entry"), campaigns.getJSONObject(i).getJSONObject("content"));
    }
    JSONObject translations = data.optJSONObject("translations");
    for (Iterator<String> ids = translations != null ? translations.keys() : new ArrayList<String>().iterator(); ids.hasNext(); ) {
      String id = ids.next();
      server.translations.put(id, translations.getJSONObject(id));
    }
    return server;
  }
}
