package abbi.io.abbisdk;

import static abbi.io.abbisdk.PowerModeSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/** Power mode, walk-thru editor: a step added after the current one, discarded (nothing sent), then saved to the server. */
@RunWith(RobolectricTestRunner.class)
public class WalkthroughEditorSaveTest {
  /** From the preview: Edit Walk-Thru (past the warning, shown the first time only), "Add step after" on the Pay button. */
  static WalkthroughEditor addStepAfter(SdkHarness sdk, boolean warned) {
    Button pay = (Button) sdk.activity.get().findViewById(4242);
    tapBubble();
    pick(dialogTitled("Preview"), "Edit Walk-Thru");
    if (warned) {
      dialogTitled("Edit with Caution!").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
    pick(dialog("edit menu", d -> d.getListView() != null && find(d.getListView(), "Add step after", false) != null), "Add step after");
    return capture(pay);
  }

  /** The editor's step menu (a tap on its bubble), then the entry with this label. */
  static void editMenu(String item) {
    tapBubble();
    pick(dialog("step menu", d -> d.getListView() != null && find(d.getListView(), item, false) != null), item);
  }

  @Test
  public void anAddedStepIsDiscardedThenSaved() throws Exception {
    SdkServer server = new SdkServer();
    SdkHarness sdk = PowerModePreviewTest.start(server, "WALKTHROUGH", "");
    PowerModePreviewTest.preview(sdk);
    PowerModePreviewTest.awaitStep(server, 1);

    assertEquals(3, addStepAfter(sdk, true).promotion.steps.size());
    int shown = server.events("step_imp").size();
    editMenu("Discard all edits");
    dialogTitled("You Have Unsaved Edits").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    PromotionPreviewActivity preview = awaitState(PromotionPreviewActivity.class);
    awaitRunning("refetched", () -> preview.mPromo != null && ((WMPromotion) preview.mPromo).steps.size() == 2);
    assertEquals(0, server.requests("PUT", "/promotions").size());
    assertEquals(2, server.contents.get("55").getJSONArray("steps").length());
    awaitRunning("replayed", () -> server.events("step_imp").size() > shown);

    addStepAfter(sdk, false);
    editMenu("Save all edits");
    awaitRunning("edits saved", () -> server.requests("PUT", "/promotions").size() == 1);
    assertEquals(3, server.contents.get("55").getJSONArray("steps").length());
    // The added step keeps the element it was put on (the Pay button) and its component.
    JSONObject added = server.contents.get("55").getJSONArray("steps").getJSONObject(1);
    JSONObject element = added.getJSONObject("elements").getJSONObject(added.getString("elementid"));
    assertTrue(element.getString("data"), element.getString("data").contains("\"id\":4242"));
    assertEquals("tooltip", added.getJSONObject("components").getJSONObject("0").getString("type"));
    awaitState(PromotionPreviewActivity.class);
  }
}
