/*
 * Drives power mode's capture flow on MainActivity: a screen, then an element, then a one-step
 * Smart Walk-Thru are captured through the bubble menu and its naming dialogs. Each capture is
 * then checked in the server's segmentations map, and the captured-items list is read at the end.
 * Each step waits for the session state it should reach (PowerModeMenu, ElementCapturePresenter,
 * SmartWalkThruController, PromotionRouter) before going on, so the steps only work in this order.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.PowerModeSteps.*;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import abbi.io.abbisdk.api.ApiManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/** Power mode, capture: a screen and an element of MainActivity captured, saved and listed. */
@RunWith(RobolectricTestRunner.class)
public class PowerModeCaptureTest {
  @Test
  public void aScreenAndAnElementAreCapturedSavedWithTheirScreenshotAndListed() throws Exception {
    SdkServer server = new SdkServer();
    SdkHarness sdk = startInPowerMode(server, "'screenshotMode':'on',");
    // What the app's JavaScript would render in MainActivity.
    Button pay = new Button(sdk.activity.get());
    // The id 4242 is what the element's client_ctx must carry below.
    pay.setId(4242);
    pay.setText("Pay");
    ((ViewGroup) sdk.activity.get().findViewById(android.R.id.content)).addView(pay, new FrameLayout.LayoutParams(200, 100));

    menu(sdk, "NEW CAPTURE");
    pick(dialogTitled("Capture"), "Capture Screen");
    name(dialogTitled("Enter your screen name"), "Home");
    awaitState(PowerModeMenu.class);

    menu(sdk, "NEW CAPTURE");
    pick(dialogTitled("Capture"), "Capture Element");
    // This overlay is reused for the walk-thru capture further down.
    OverlayController overlay = awaitState(ElementCapturePresenter.class).host.getOverlay();
    awaitRunning("capture view", () -> overlay.resultView != null && overlay.resultView.isShown());
    tap(overlay.resultView, pay);
    // Waits until the overlay's probe result is the Pay button itself, which shows the tap was
    // hit-tested onto it.
    awaitRunning("pay probed", () -> overlay.getResult2() != null && overlay.getResult2().currentView() == pay);
    tapBubble();
    AlertDialog naming = dialogTitled("Element Captured");
    // The naming dialog's field is expected to be prefilled with the captured button's text.
    assertEquals("Pay", ((EditText) find(naming.getWindow().getDecorView(), EditText.class)).getText().toString());
    name(naming, "Pay button");
    awaitState(PowerModeMenu.class);

    // Captures get ids in the order they were saved: 100 for the screen, 101 for the element, 102
    // for the walk-thru.
    JSONObject screen = server.segmentations.get("100");
    assertEquals("view", screen.getString("category"));
    assertEquals("Home", screen.getString("name"));
    assertEquals(ApiManager.getInstance().getCurrentView(), screen.getString("value"));
    JSONObject element = server.segmentations.get("101");
    assertEquals("element", element.getString("category"));
    assertEquals("Pay button", element.getString("name"));
    JSONObject found = new JSONObject(element.getString("client_ctx"));
    assertEquals(4242, found.getInt("id"));
    assertEquals("android.widget.Button", found.getString("className"));
    // The screenshot is keyed by account 3, app 7 and element id 101.
    SdkHarness.await("element screenshot", () -> server.screenshots.containsKey("account/3/apps/7/element/101"));

    // A Smart Walk-Thru of one step: Pay selected, confirmed (the v button), the bubble ends it.
    menu(sdk, "NEW CAPTURE");
    pick(dialogTitled("Capture"), "Capture Smart Walk-Thru");
    awaitState(SmartWalkThruController.class);
    awaitRunning("capture view", () -> overlay.resultView.isShown());
    tap(overlay.resultView, pay);
    awaitRunning("pay probed", () -> overlay.getResult2() != null && overlay.getResult2().currentView() == pay);
    // Calls the confirm listener directly, as the v button would.
    overlay.captureListener.onConfirm();
    tapBubble();
    name(dialogTitled("Smart Walk-Thru Recorded"), "Pay flow");
    awaitState(PowerModeMenu.class);
    JSONObject walkThru = server.segmentations.get("102");
    assertEquals("walkthrough", walkThru.getString("category"));
    assertEquals(true, walkThru.getBoolean("convertToSWT"));
    // One step was confirmed, so client_ctx holds one entry.
    assertEquals(1, walkThru.getJSONArray("client_ctx").length());

    menu(sdk, "CAPTURED ITEMS");
    awaitState(PromotionRouter.class);
    assertEquals("Pay button", PromotionRepository.getInstance().campaigns.get(0).config.name);
    assertEquals("Home", PromotionRepository.getInstance().filteredItems.get(0).title);
  }
}
