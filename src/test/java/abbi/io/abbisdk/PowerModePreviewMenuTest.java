package abbi.io.abbisdk;

import static abbi.io.abbisdk.PowerModePreviewTest.*;
import static abbi.io.abbisdk.PowerModeSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/**
 * Power mode, preview menu: Go to Step replays the walk-thru from the chosen step; Preview Another goes back to the campaign list;
 * a Smart Walk-Thru's STOP PREVIEW takes its toolbar off the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerModePreviewMenuTest {
  @Test
  public void goToStepThenPreviewAnother() throws Exception {
    SdkServer server = new SdkServer();
    SdkHarness sdk = start(server, "WALKTHROUGH", "");
    preview(sdk);
    awaitStep(server, 1);

    tapBubble();
    pick(dialogTitled("Preview"), "Go to Step");
    AlertDialog goTo = dialogTitled("Go to Step");
    ((NumberPicker) find(goTo.getWindow().getDecorView(), NumberPicker.class)).setValue(2);
    goTo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    awaitStep(server, 2);
    PromotionPreviewActivity first = (PromotionPreviewActivity) state();
    assertEquals(Integer.valueOf(1), first.selectedStepIndex);

    server.addCampaign(new JSONObject("{'_id':'56','name':'Pay tour','key':'tour','revision_id':'1'}"),
        walkthrough("SWT", ApiManager.getInstance().getCurrentView()).put("_id", "56"));
    tapBubble();
    pick(dialogTitled("Preview"), "Preview Another Campaign");
    awaitRunning("new preview", () -> state() instanceof PromotionPreviewActivity && state() != first);
    Intent list = shadowOf(sdk.activity.get()).getNextStartedActivity();
    assertEquals(WMPromotionsActivity.class.getName(), list.getComponent().getClassName());
    assertEquals(1, list.getIntExtra("activity_state", 0));
    int shown = server.events("step_imp").size();
    // The list's choice, as PowerModePreviewTest.preview sends it.
    Bundle chosen = new Bundle();
    chosen.putStringArray("promotions", new String[] {"56"});
    chosen.putInt("state", 1);
    chosen.putLongArray("goals", new long[0]);
    EventBroadcaster.instance.broadcastEvent("synotor.sdk.BUS_KEY_PROMOTION_CHOSEN", chosen);
    awaitRunning("played from step 1", () -> server.events("step_imp").stream().skip(shown).anyMatch(e -> e.optInt("step_idx") == 1));

    // The Smart Walk-Thru's toolbar stops the preview: no toolbar is left over the app, and a new
    // preview plays its first step (on the Pay button).
    tapBubble();
    PromotionPreviewActivity second = (PromotionPreviewActivity) state();
    awaitRunning("toolbar", () -> second.previewToolbar != null && second.previewToolbar.isShown());
    clickTarget(second.previewToolbar, "STOP PREVIEW").performClick();
    awaitState(PowerModeMenu.class);
    awaitRunning("toolbar gone", () -> find(sdk.activity.get().getWindow().getDecorView(), PreviewToolbar.class) == null);
    int replayed = server.events("step_imp").size();
    preview(sdk);
    awaitRunning("step 1 again", () -> server.events("step_imp").stream().skip(replayed).anyMatch(e -> e.optInt("step_idx") == 1));

    // With no activity left when the list arrives, no list opens and the preview is replaced all
    // the same.
    PromotionPreviewActivity third = (PromotionPreviewActivity) state();
    shadowOf(sdk.activity.get()).clearNextStartedActivities();
    tapBubble();
    AlertDialog actions = dialogTitled("Preview");
    sdk.activity.pause().stop().destroy();
    pick(actions, "Preview Another Campaign");
    awaitRunning("preview replaced with no activity", () -> state() instanceof PromotionPreviewActivity && state() != third);
    assertNull(shadowOf(sdk.activity.get()).getNextStartedActivity());
  }
}
