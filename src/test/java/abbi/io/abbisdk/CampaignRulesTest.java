package abbi.io.abbisdk;

import static abbi.io.abbisdk.CampaignShowTest.button;
import static abbi.io.abbisdk.CampaignShowTest.content;
import static abbi.io.abbisdk.CampaignShowTest.entry;
import static abbi.io.abbisdk.CampaignShowTest.last;
import static abbi.io.abbisdk.CampaignShowTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.SdkServer;

/**
 * The rules the decider plays delayed campaigns by: priority order, each campaign's filter
 * expression (a rule on another campaign being shown this session, a false expression), the
 * per-session cap on static impressions, which a campaign the app triggers passes; and the link
 * and settings calls to action.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignRulesTest {
  static JSONObject shoutOut(String text, String cta) throws Exception {
    return content("PROMOTION_BUILDER", "\"0\":" + button(text, cta, 3));
  }

  @Test
  public void filtersPriorityAndCappingDecideWhatIsShown() throws Exception {
    SdkServer server = new SdkServer();
    server.addApp("app-key", new JSONObject("{\"enabled\":true,\"__ctx__\":{\"caps\":{\"max_session_static_imps\":2},"
        + "\"app\":{\"actions\":[],\"elements\":{},\"runtime_config\":{\"events\":{\"enabled\":true}}}}}"));
    server.addCampaign(entry("301", 1, 9), shoutOut("Second", "abbi://settings"));
    server.addCampaign(entry("302", 1, 5), shoutOut("First", "http://127.0.0.1/help"));
    server.addCampaign(entry("303", 1, 4), shoutOut("Never", "abbi://close"));
    server.addCampaign(entry("304", 1, 1), shoutOut("Capped", "abbi://close"));
    server.campaignContext = new JSONObject().put("promotions", new JSONObject()
        .put("301", new JSONObject("{\"filter\":{\"expression\":\"CAMPAIGN_WAS_SHOWN_IN_SESSION(302)\"}}"))
        .put("302", new JSONObject("{\"filter\":{}}"))
        .put("303", new JSONObject("{\"filter\":{\"expression\":\"1 == 2\"}}"))
        .put("304", new JSONObject("{\"filter\":{\"expression\":\"TRUE\"}}"))
        .put("305", new JSONObject("{\"filter\":{\"expression\":\"'abc' CONTAINS 'b'\"}}")));
    SdkHarness sdk = SdkHarness.start(server, "app-key", "secret");
    View decor = sdk.activity.get().getWindow().getDecorView();
    ShadowActivity activity = shadowOf(sdk.activity.get());

    // 301 ranks first but waits for 302 to have been shown in this session.
    SdkHarness.await("302 shown", () -> button(decor, "First") != null);
    assertNull(last(sdk.events("promo_imp"), "301"));
    button(decor, "First").performClick();
    assertEquals("http://127.0.0.1/help", last(sdk.awaitEvents("promo_clk", 1), "302").optString("clk_type"));
    Intent link = activity.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, link.getAction());
    assertEquals("http://127.0.0.1/help", link.getDataString());

    SdkHarness.await("301 shown", () -> button(decor, "Second") != null);
    button(decor, "Second").performClick();
    assertEquals("abbi://settings", last(sdk.awaitEvents("promo_clk", 2), "301").optString("clk_type"));
    Intent settings = activity.getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:fr.minetor.pro", settings.getDataString());

    // Two static impressions fill the session's cap: 304 passes its filter but is not shown, and
    // 303's filter never passes. Two more decider passes (1 s apart on its worker) show nothing.
    AtomicBoolean passed = new AtomicBoolean();
    PromotionManager2.getInstance().promoDispatcher.runOnWorkerThreadDelayed(() -> passed.set(true), 2500);
    SdkHarness.await("two decider passes", passed::get);
    assertNull(shown(decor, SynoTorView.class));
    assertEquals(2, sdk.events("promo_imp").size());
    assertFalse(CappingUtils.isValidCapping("304", PromotionTracker2.INSTANCE.state));
    assertFalse(PromotionManager.getInstance().evalPromotionFilter2("303"));
    // A filter with a word operator between two operands passes.
    assertTrue(PromotionManager.getInstance().evalPromotionFilter2("305"));

    // A campaign the app triggers (as its deep link does) is played on the next pass, past the cap.
    ApplicationHolder.triggerCampaign("304", null);
    SdkHarness.await("304 shown", () -> button(decor, "Capped") != null);
    assertEquals("trigger_API", last(sdk.awaitEvents("promo_imp", 3), "304").optString("trigger"));

    // A restart decides on the fresh list: 302's revision changed, and it is still the first shown.
    server.addCampaign(entry("302", 1, 5).put("revision_id", "2"), shoutOut("First", "abbi://close"));
    ApplicationHolder.restart(true);
    assertEquals("302", sdk.awaitEvents("promo_imp", 4).get(3).optString("promotion_id"));
  }
}
