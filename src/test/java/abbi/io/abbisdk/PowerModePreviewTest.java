package abbi.io.abbisdk;

import static abbi.io.abbisdk.PowerModeSteps.*;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import abbi.io.abbisdk.api.ApiManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/** Power mode, preview: a Smart Walk-Thru chosen from the campaign list plays, stepped through its grid. */
@RunWith(RobolectricTestRunner.class)
public class PowerModePreviewTest {
  /** A two-step walk-thru of class cls: a tooltip on the Pay button, then a popup. */
  static JSONObject walkthrough(String cls, String screen) throws Exception {
    String pay = new JSONObject().put("id", "10").put("name", "Pay").put("data",
        new JSONObject().put("type", 2).put("id", 4242).put("className", "android.widget.Button").put("text", "Pay").toString()).toString();
    return new JSONObject("{'_id':'55','cls':'" + cls + "','version':1,'name':'Pay flow','initial_step_id':1,'steps':["
        + "{'step_uuid':1,'stepType':1,'next_step_id':2,'filter_view':'" + screen + "','elementid':10,'elements':{'10':" + pay + "},"
        + "'components':{'0':{'type':'tooltip','elementid':10,'canvasid':0}},'canvas':{'0':{'style':{},'widgets':{'0':"
        + "{'type':'text','text':'Tap Pay','translatableFields':{'text':{'contextId':'c1','key':'k1'}}}}}}},"
        + "{'step_uuid':2,'stepType':2,'components':{'0':{'type':'promotion','canvasid':0}},'canvas':{'0':{'style':{},'widgets':"
        + "{'0':{'type':'text','text':'All done'}}}}}]}");
  }

  /** Starts in power mode with the Pay button on screen and the walk-thru on the server; returns the button. */
  static SdkHarness start(SdkServer server, String cls, String appEntries) throws Exception {
    SdkHarness sdk = startInPowerMode(server, appEntries);
    Button pay = new Button(sdk.activity.get());
    pay.setId(4242);
    pay.setText("Pay");
    ((ViewGroup) sdk.activity.get().findViewById(android.R.id.content)).addView(pay, new FrameLayout.LayoutParams(200, 100));
    server.addCampaign(new JSONObject("{'_id':'55','name':'Pay flow','key':'pay','revision_id':'1'}"),
        walkthrough(cls, ApiManager.getInstance().getCurrentView()));
    return sdk;
  }

  /** Preview from the menu, then the campaign chosen in the campaign list (which says so on the bus). */
  static void preview(SdkHarness sdk) {
    menu(sdk, "PREVIEW & EDIT");
    awaitState(PromotionPreviewActivity.class);
    Bundle chosen = new Bundle();
    chosen.putStringArray("promotions", new String[] {"55"});
    chosen.putInt("state", 1);
    chosen.putLongArray("goals", new long[0]);
    EventBroadcaster.instance.broadcastEvent("synotor.sdk.BUS_KEY_PROMOTION_CHOSEN", chosen);
  }

  static void awaitStep(SdkServer server, int step) {
    awaitRunning("step " + step + " shown", () -> server.events("step_imp").stream()
        .anyMatch(e -> "pm_preview".equals(e.optString("mode")) && e.optInt("step_idx") == step));
  }

  @Test
  public void aSmartWalkThruIsPreviewedStepByStepThroughItsGrid() throws Exception {
    SdkServer server = new SdkServer();
    SdkHarness sdk = start(server, "SWT", "");
    preview(sdk);
    awaitStep(server, 1);
    awaitRunning("tooltip", () -> find(sdk.activity.get().getWindow().getDecorView(), "Tap Pay", false) != null);

    tapBubble();
    PromotionPreviewActivity preview = (PromotionPreviewActivity) state();
    awaitRunning("toolbar", () -> preview.previewToolbar != null && preview.previewToolbar.isShown());
    PreviewToolbar toolbar = (PreviewToolbar) preview.previewToolbar;
    StepBadgeView second = null;
    for (int i = 0; i < toolbar.recyclerView.getChildCount(); i++) {
      View cell = toolbar.recyclerView.getChildAt(i);
      if (cell instanceof StepBadgeView && ((StepBadgeView) cell).currentStep.priority == 2) {
        second = (StepBadgeView) cell;
      }
    }
    assertEquals(2, second.currentStep.maxDisplays);
    second.performClick();
    second.performClick();
    awaitStep(server, 2);
    assertEquals(2, ((WMPromotion) PromotionManager2.getInstance().currentPromotion).currentStepId);

    // The refreshed preview has a toolbar of its own; the bubble opens it, its menu stops the preview
    // and no toolbar is left over the app.
    tapBubble();
    awaitRunning("toolbar", () -> preview.previewToolbar != toolbar && preview.previewToolbar.isShown());
    clickTarget(preview.previewToolbar, "STOP PREVIEW").performClick();
    awaitState(PowerModeMenu.class);
    awaitRunning("toolbar gone", () -> find(sdk.activity.get().getWindow().getDecorView(), PreviewToolbar.class) == null);
  }
}
