/*
 * Runs the SDK against a stubbed server with one A/B test (id 7) over campaigns 201 and 202. It
 * then checks that the assignment made first survives a refetch in which the server's weights are
 * reversed and a third campaign's content request fails slowly.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/**
 * The server's A/B tests (ab_testings of the campaign list): the user is assigned one variant,
 * which is reported as the "abtest_" attribute, stored, and kept on later fetches; the other
 * variant's campaign is left out.
 */
@RunWith(RobolectricTestRunner.class)
public class AbTestAssignmentTest {
  static final String APP = "{'enabled':true,'__ctx__':{'app':{'runtime_config':{'events':{'enabled':true},'fetch_interval':-1}}}}";
  static final String CONTENT = "{'cls':'PROMOTION_BUILDER','version':0,'style':{},'widgets':{}}";

  @Test
  public void theAssignedVariantIsReportedStoredAndKept() throws Exception {
    SdkServer server = new SdkServer();
    server.addApp("app-key", new JSONObject(APP));
    // Weights of 100 and 0 make the choice certain, so the test can expect 201.
    server.campaignContext = new JSONObject("{'ab_testings':{'7':{'201':{'amount':100},'202':{'amount':0}}}}");
    for (String id : new String[] {"201", "202"}) {
      server.addCampaign(new JSONObject("{'_id':'" + id + "','revision_id':'1','priority':1,'trigger':1,'cap':5,'enabled':true}"),
          new JSONObject(CONTENT));
    }
    // With no session timeout, the stop and restart below begin a new session, which the wait for
    // a second session_started event relies on.
    AuthCache.sessionTimeout = 0;
    SdkHarness sdk = SdkHarness.start(server, "app-key", "secret");
    sdk.awaitEvents("session_started", 1);
    SdkHarness.await("the assignment posted", () -> UserAttributesTest.posted(server, "abtest_7") != null);
    JSONObject assignment = UserAttributesTest.posted(server, "abtest_7").getJSONObject("__attributes__").getJSONObject("abtest_7");
    assertEquals("201", assignment.getString("campaign"));
    assertFalse(assignment.getBoolean("eligibility"));
    PromoStore store = PromoStore.getInstance();
    // The storage read runs off the main thread. The stored object is keyed by test id and holds
    // the chosen campaign.
    assertEquals("201", ((JSONObject) UserAttributesTest.offMain(() -> store.storage.readJsonObject(store.prefsName,
        "io.abbi.abbisdk", "ABBI_SDK_PROMOTION_FOR_AB_TEST"))).getString("7"));

    // the server now favours the other variant; the next fetch keeps the stored one
    server.campaignContext = new JSONObject("{'ab_testings':{'7':{'201':{'amount':0},'202':{'amount':100}}}}");
    // a new campaign whose content request fails, and fails last
    server.campaigns.put("203", new JSONObject("{'_id':'203','revision_id':'1','priority':1,'trigger':1,'cap':5,'enabled':true}"));
    // Each content request routed here now fails with 404 after half a second, so these failures
    // arrive after the rest of the fetch.
    server.route("GET", "/api/promotions/", req -> {
      Thread.sleep(500);
      return SdkServer.Reply.status(404, "no campaign " + req.rest);
    });
    sdk.activity.pause().stop();
    sdk.activity.start().resume();
    SdkHarness.await("the campaigns fetched again", () -> sdk.events("session_started").size() >= 2);
    PromotionManager3 state = PromotionDataManager.instance.promoState;
    // Waits until all three campaigns of the new list are counted and 202 is not among the delayed
    // ids.
    SdkHarness.await("the batch completed", () -> state.fetchedCount.get() == 3 && !state.delayedIds.contains("202"));
    assertTrue(state.delayedIds.contains("201"));
    assertFalse(state.delayedIds.contains("202"));
    // No attribute post, early or late, names a variant other than 201.
    for (JSONObject user : server.users) {
      JSONObject posted = user.getJSONObject("__attributes__").optJSONObject("abtest_7");
      assertTrue(posted == null || posted.getString("campaign").equals("201"));
    }
  }
}
