/*
 * Runs a campaign whose button texts are replaced from a downloaded translation table. The app
 * definition turns multi-language on and maps the en_US locale to the id lang-en. The SdkServer
 * serves one table for lang-en, grouped by context id, and one campaign whose context id is ctx-9
 * with two buttons that each name a translation key. After SdkHarness starts the SDK, the test
 * waits for the campaign view. It then checks that the table was fetched once and the language
 * name stored, and that only the key under the campaign's own context changed a button's text.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServer;

/**
 * Multi-language on in the app definition: the language of the device's locale is fetched from
 * translations/<id>, stored, and a campaign's texts are shown in it.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslationsTest {
  @Test
  public void campaignTextsAreShownInTheUsersLanguage() throws Exception {
    SdkServer server = new SdkServer();
    server.addApp("app-key", new JSONObject("{\"enabled\":true,"
        + "\"languages\":{\"lang_name\":{\"French\":\"lang-fr\"},\"locales\":{\"en_US\":{\"id\":\"lang-en\",\"name\":\"English\"}}},"
        + "\"__ctx__\":{\"app\":{\"account_settings\":{\"multi_language_enabled\":true},\"runtime_config\":{\"events\":{\"enabled\":true}}}}}"));
    // greet sits under ctx-9, the campaign's context, and bye under ctx-other, so only the "Hi"
    // button has a key to resolve.
    server.translations.put("lang-en", new JSONObject("{\"ctx-9\":{\"greet\":\"Good morning\"},\"ctx-other\":{\"bye\":\"Farewell\"}}"));
    server.addCampaign(CampaignShowTest.entry("300", 1, 1).put("context", new JSONObject().put("id", "ctx-9")),
        CampaignShowTest.content("PROMOTION_BUILDER",
            "\"0\":{\"type\":\"btn\",\"text\":\"Hi\",\"cta\":\"abbi://close\",\"cta_id\":1,\"style\":{},\"translatableFields\":{\"text\":{\"key\":\"greet\"}}},"
                + "\"1\":{\"type\":\"btn\",\"text\":\"Later\",\"cta\":\"abbi://close\",\"cta_id\":2,\"style\":{},\"translatableFields\":{\"text\":{\"key\":\"bye\"}}}"));
    server.campaignContext = new JSONObject("{\"promotions\":{\"300\":{\"filter\":{}}}}");
    SdkHarness sdk = SdkHarness.start(server, "app-key", "secret");
    View decor = sdk.activity.get().getWindow().getDecorView();

    SdkHarness.await("campaign shown", () -> CampaignShowTest.shown(decor, PromotionView3.class) != null);
    // Exactly one request for lang-en, the id the locales entry gives for en_US.
    assertEquals(1, server.requests("GET", "/api/translations/lang-en").size());
    // The name from the locales entry is what gets stored, not the lang-en id.
    assertEquals("English", UserData.getInstance().language);
    assertNotNull(CampaignShowTest.button(decor, "Good morning"));
    // A key of another campaign's context is not this campaign's: its own text stays.
    assertNotNull(CampaignShowTest.button(decor, "Later"));
  }
}
