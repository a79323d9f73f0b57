package abbi.io.abbisdk;

import static abbi.io.abbisdk.WalkthroughTest.balloon;
import static abbi.io.abbisdk.WalkthroughTest.campaign;
import static abbi.io.abbisdk.WalkthroughTest.element;
import static abbi.io.abbisdk.WalkthroughTest.entry;
import static abbi.io.abbisdk.WalkthroughTest.of;
import static abbi.io.abbisdk.WalkthroughTest.shown;
import static abbi.io.abbisdk.WalkthroughTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abbi.io.abbisdk.info.WMCampaignInfo;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/**
 * A Smart Walk-Thru held by the server stand-in, played by step id: a data step sets a user
 * attribute, a wait step sleeps, two splits follow their next-step maps ("yes", then "no"), a
 * balloon waits for the tap on the host's button, and an action step hands "scroll" to the app's
 * campaign listener and goes on only once the app says it is done, to a split on the element of a
 * step the walkthrough lacks, which takes "no" to a last data step.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartWalkthroughTest {

  static String step(int uuid, int type, String rest) {
    return "{\"step_uuid\":" + uuid + ",\"stepType\":" + type + "," + rest + "}";
  }

  @Test
  public void smartWalkthroughFollowsItsStepsSplitsAndTheAppsAction() throws Exception {
    SdkServer server = new SdkServer();
    server.addApp("app-key", WalkthroughTest.app());
    String steps = step(1, 4, "\"step_actions\":[{\"type\":\"set_user_attribute\",\"attributes\":{\"plan\":\"gold\"}}],\"next_step_id\":2")
        + "," + step(2, 3, "\"filter_id\":\"wait\",\"next_step_id\":3")
        + "," + step(3, 5, "\"filter_id\":\"always\",\"next_step_map\":{\"yes\":4,\"no\":9}")
        + "," + step(4, 5, "\"filter_id\":\"never\",\"next_step_map\":{\"yes\":9,\"no\":5}")
        + "," + balloon(5, element(WalkthroughTest.PAY_ID, "Pay"), ",\"next_step_id\":6")
        + "," + step(6, 8, "\"action_data\":{\"type\":\"scroll\",\"sub_type\":\"callback\",\"value\":\"list,end\"},"
            + "\"elementid\":10,\"elements\":{\"10\":" + element(WalkthroughTest.PAY_ID, "Pay") + "},\"next_step_id\":7")
        + "," + step(7, 5, "\"filter_id\":\"missing\",\"next_step_map\":{\"yes\":9,\"no\":8}")
        + "," + step(8, 4, "\"step_actions\":[{\"type\":\"set_user_attribute\",\"attributes\":{\"branch\":\"no\"}}]")
        + "," + step(9, 2, "\"components\":{}");
    JSONObject entry = entry("301", 1).put("steps_filter", new JSONObject("{\"wait\":\"SLEEP(1)\",\"always\":\"true\",\"never\":\"false\","
        + "\"missing\":\"STEP_ELEMENT_VISIBLE(77)\"}"));
    server.addCampaign(entry, campaign("SWT", steps));
    server.campaignContext = new JSONObject("{\"promotions\":{\"301\":{\"filter\":{}}}}");

    final List<String> told = new CopyOnWriteArrayList<>();
    final List<ABBI.WMCampaignActionListener> actions = new CopyOnWriteArrayList<>();
    ABBI.setCampaignInfoListener(new ABBI.WMCampaignInfoListener() {
      public void onCampaignPresented(WMCampaignInfo info) {
        told.add("presented " + info.mCampaignId);
      }

      public void onCampaignDismissed(WMCampaignInfo info) {
        told.add("dismissed " + info.mCampaignId);
      }

      public void onCampaignAction(WMCampaignInfo info, String type, String[] args, ABBI.WMCampaignActionListener listener) {
        told.add(type + " " + String.join(",", args) + " " + info.mCampaignId);
        actions.add(listener);
      }
    });
    SdkHarness sdk = SdkHarness.start(server, "app-key", "secret");
    Button pay = new Button(sdk.activity.get());
    pay.setId(WalkthroughTest.PAY_ID);
    pay.setText("Pay");
    ((ViewGroup) sdk.activity.get().findViewById(android.R.id.content)).addView(pay, new ViewGroup.LayoutParams(300, 120));
    View decor = sdk.activity.get().getWindow().getDecorView();

    SdkHarness.await("balloon on Pay", () -> shown(decor, WalkthroughTooltipView.class) != null);
    assertEquals("gold", UserData.getInstance().userAttributes.values.get("plan"));
    List<String> stepsShown = of(sdk.awaitEvents("step_imp", 5), "301", "step_idx");
    Collections.sort(stepsShown); // posted in parallel, so they may arrive in any order
    assertEquals("[1, 2, 3, 4, 5]", stepsShown.toString());
    assertEquals("[presented 301]", told.toString());

    tap(decor, pay);
    SdkHarness.await("the app asked to act", () -> actions.size() == 1);
    assertEquals("scroll list,end 301", told.get(1));
    // Until the app is done, the action step keeps waiting (5 s of its 1 s passes).
    for (int i = 0; i < 10; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      Thread.sleep(20);
    }
    assertTrue(of(server.events("promo_clk"), "301", "clk_type").isEmpty());
    assertNotNull(PromotionManager2.getInstance().walkthroughPlayer);

    actions.get(0).onActionCompleted(null);
    // the split on the element of a step the walkthrough lacks resolves, to its "no" step
    SdkHarness.await("the split on a missing step's element took no", () -> "no".equals(UserData.getInstance().userAttributes.values.get("branch"))
        && of(server.events("step_imp"), "301", "step_idx").containsAll(List.of("7", "8")));
    assertFalse(of(server.events("step_imp"), "301", "step_idx").contains("9"));
    SdkHarness.await("walkthrough end", () -> of(server.events("promo_clk"), "301", "clk_type").contains("abbi://ok"));
    SdkHarness.await("dismissed", () -> told.contains("dismissed 301"));
    assertEquals("[5]", of(server.events("step_clk"), "301", "step_idx").toString());
  }
}
