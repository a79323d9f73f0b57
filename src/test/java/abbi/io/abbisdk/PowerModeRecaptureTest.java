/*
 * Checks that recapturing a captured element that the server lists as used in an active segment
 * ends in the refusal dialog with its message, and that the element's stored data stays as it was.
 * The test seeds the segmentation, logs in to power mode, opens the element through the
 * captured-items bus event, recaptures the on-screen Pay button and confirms the save.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.PowerModeSteps.*;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/** Power mode, capture rules: recapturing an element that an active segment uses is refused. */
@RunWith(RobolectricTestRunner.class)
public class PowerModeRecaptureTest {
  @Test
  public void recapturingAnElementInUseIsRefusedWithItsMessage() throws Exception {
    SdkServer server = new SdkServer();
    String pay = new JSONObject().put("type", 2).put("id", 4242).put("className", "android.widget.Button").put("text", "Pay").toString();
    // Segmentation 101 describes the Pay button by type, id 4242, class and text, the same values
    // given to the button added below.
    server.segmentations.put("101", new JSONObject().put("_id", 101).put("id", "101").put("category", "element")
        .put("name", "Pay button").put("data", pay).put("modification_ts", 1));
    // Marks 101 as used by an active segment, the condition under which the save is expected to be
    // refused.
    server.elementsInUse.add("101");
    SdkHarness sdk = startInPowerMode(server, "");
    Button button = new Button(sdk.activity.get());
    button.setId(4242);
    button.setText("Pay");
    ((ViewGroup) sdk.activity.get().findViewById(android.R.id.content)).addView(button, new FrameLayout.LayoutParams(200, 100));

    menu(sdk, "CAPTURED ITEMS");
    awaitState(PromotionRouter.class);
    // The element picked in the captured-items list (which says so on the bus).
    Bundle chosen = new Bundle();
    chosen.putString("element", "101");
    // Sends on the bus what the captured-items list sends when element 101 is picked, so that
    // list's UI need not be driven.
    EventBroadcaster.instance.broadcastEvent("synotor.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN", chosen);
    awaitState(ElementOverlay.class);
    tapBubble();
    // The element options dialog is recognised by a list of more than one item.
    pick(dialog("element options", d -> d.getListView() != null && d.getListView().getCount() > 1), "Re-Capture");

    OverlayController overlay = awaitState(ElementCapturePresenter.class).host.getOverlay();
    awaitRunning("capture view", () -> overlay.resultView != null && overlay.resultView.isShown());
    // The tap goes to the capture layer, at the centre of the button it covers.
    tap(overlay.resultView, button);
    // Waits until the probe resolves to this very button instance.
    awaitRunning("pay probed", () -> overlay.getResult2() != null && overlay.getResult2().currentView() == button);
    tapBubble();
    dialogTitled("Element Recaptured").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    AlertDialog refused = dialogTitled("Failed to save changes");
    assertEquals("Your account settings don't allow making changes to an element used in an active Segment. \n\n"
        + "Remove the element from all active segments to edit it.", text(refused, android.R.id.message));
    // Exactly one PUT for segmentation 101: the save was tried once.
    assertEquals(1, server.requests("PUT", "/app/private/apps/7/segmentations/101").size());
    // The data still equals the original JSON, so the refused save changed nothing.
    assertEquals(pay, server.segmentations.get("101").getString("data"));
  }
}
