/*
 * Previews a walk-thru in power mode, edits it by recapturing a step on the host's Pay button (id
 * 4242), and checks that the editor's bubble counts the edit. The bubble's menus are driven in
 * order: Edit Walk-Thru, then the warning, then Recapture step. The first step's impression must
 * have arrived before the bubble is tapped.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.PowerModeSteps.*;
import static org.junit.Assert.assertEquals;

import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/** Power mode, editing a previewed walk-thru: the bubble shows the edit state and the count of edited steps. */
@RunWith(RobolectricTestRunner.class)
public class WalkthroughEditTest {
  @Test
  public void aRecapturedStepIsCountedOnTheEditorsBubble() throws Exception {
    SdkServer server = new SdkServer();
    SdkHarness sdk = PowerModePreviewTest.start(server, "WALKTHROUGH", "");
    PowerModePreviewTest.preview(sdk);
    PowerModePreviewTest.awaitStep(server, 1);
    Button pay = (Button) sdk.activity.get().findViewById(4242);

    tapBubble();
    // Each menu is recognised by an entry it must hold, which tells the preview menu apart from
    // the edit menu that follows it.
    pick(dialog("preview menu", d -> d.getListView() != null && find(d.getListView(), "Edit Walk-Thru", false) != null), "Edit Walk-Thru");
    // The warning before editing (published walk-thru, or edit with caution): go on.
    AlertDialog warning = dialog("edit warning", d -> d.getButton(AlertDialog.BUTTON_POSITIVE) != null && d.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
    // The positive button goes on to the edit menu, and the menu awaited next would not appear
    // without it.
    warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    pick(dialog("edit menu", d -> d.getListView() != null && find(d.getListView(), "Recapture step", false) != null), "Recapture step");

    // The recapture is made on the Pay button, and the bubble is read from the overlay of the host
    // the capture returns.
    BubbleLayout bubble = capture(pay).host.getOverlay().bubbleView;
    // The badge must both be shown and read "1", one edited step, since a hidden badge could still
    // hold a stale count.
    awaitRunning("edit badge", () -> bubble.getEditWtBadge().isShown() && "1".contentEquals(bubble.getEditWtBadge().getText()));
    assertEquals(7, bubble.getMainBubbleView().getState());
  }
}
