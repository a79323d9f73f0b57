/*
 * Checks that, with multi-language switched on in the app's account settings, picking Français
 * through the preview menu's Change Language list replaces the walk-thru tooltip's English text
 * with the French preview translation.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.PowerModePreviewTest.*;
import static abbi.io.abbisdk.PowerModeSteps.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/** Power mode, preview menu: another language chosen, the previewed walk-thru shows its texts. */
@RunWith(RobolectricTestRunner.class)
public class PowerModePreviewLanguageTest {
  @Test
  public void aLanguageChosenInThePreviewMenuTranslatesTheWalkThru() throws Exception {
    SdkServer server = new SdkServer();
    // The translation sits under context c1 and key k1, the same pair the tooltip widget's
    // translatableFields names, so it replaces "Tap Pay".
    server.previewLanguages.put("Français", new JSONObject("{'c1':{'k1':'Touchez Payer'}}"));
    SdkHarness sdk = start(server, "WALKTHROUGH", "'account_settings':{'multi_language_enabled':true},");
    preview(sdk);
    awaitStep(server, 1);
    // The English text must show first, so the later check sees a change and not a first render.
    awaitRunning("tooltip", () -> find(sdk.activity.get().getWindow().getDecorView(), "Tap Pay", false) != null);

    tapBubble();
    pick(dialogTitled("Preview"), "Change Language");
    pick(dialogTitled("Change Language"), "Français");
    awaitRunning("translated tooltip", () -> find(sdk.activity.get().getWindow().getDecorView(), "Touchez Payer", false) != null);
  }
}
