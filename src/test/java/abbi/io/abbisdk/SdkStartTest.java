/*
 * Checks the SDK's start sequence against the server: the app check, carrying the app name and
 * Base64 key;secret credentials, then translations for the device language, then campaigns, then a
 * session_started event. It also checks that a user id kept in the legacy default preferences is
 * reused as the user id and that translations reach the local store.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.api.ApiManager;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
  @Test
  public void startChecksTheAppFetchesTranslationsThenCampaignsAndStartsTheSession() throws Exception {
    SdkServer server = new SdkServer();
    server.addApp("app-key", new JSONObject("{\"enabled\":true,\"__ctx__\":{\"app\":{"
        + "\"runtime_config\":{\"events\":{\"enabled\":true}},\"account_settings\":{\"multi_language_enabled\":true}}},"
        + "\"languages\":{\"lang_name\":{\"English\":\"7\"},\"locales\":{\"en_US\":{\"id\":\"7\",\"name\":\"English\"}}}}"));
    // Translations for language id 7, which the definition maps to English and to locale en_US.
    server.translations.put("7", new JSONObject("{\"ctx1\":{\"title\":\"Hello\"}}"));
    // An earlier install's id, kept in the legacy default prefs file.
    RuntimeEnvironment.getApplication().getSharedPreferences("io.abbi.abbisdk.default", Context.MODE_PRIVATE)
        .edit().putString("uuid", "legacy-uuid-1").commit();

    SdkHarness sdk = SdkHarness.start(server, "app-key", "secret");
    sdk.awaitEvents("session_started", 1);

    // Only GETs are collected, so event posts in between don't upset the order check.
    List<String> fetched = new ArrayList<>();
    for (SdkServer.Request request : server.requests) {
      if (request.method.equals("GET")) {
        fetched.add(request.path);
      }
    }
    // Translations for language 7 come after the app definition that names it and before the
    // campaigns.
    assertEquals(Arrays.asList("/api/apps", "/api/translations/7", "/api/promotions"), fetched);
    String credentials = server.requests.get(0).header("X-ABBI-KEY");
    // X-ABBI-KEY is Base64 of the key and the secret joined by ';'.
    assertEquals("app-key;secret", new String(Base64.getDecoder().decode(credentials), StandardCharsets.UTF_8));
    assertEquals("Minetor Pro", server.requests.get(0).query.get("appn"));
    // The legacy uuid is taken over as the user id.
    assertEquals("legacy-uuid-1", PromoStore.getInstance().userId);
    assertTrue(AppInspector.getInstance().started);
    assertTrue(AppInspector.getInstance().remoteConfig.multiLanguageEnabled);
    assertTrue(ApiManager.getInstance().analyticsEnabled);
    assertNotNull(AppInspector.getInstance().session);
    // Under Robolectric's default en_US locale, the locales map gives id 7, named English.
    assertEquals("English", UserData.getInstance().language);

    Map<?, ?>[] stored = new Map<?, ?>[1];
    SdkHarness.await("translations stored", () -> {
      // Each poll reads the store on a thread of its own and joins it before looking at the
      // result.
      Thread reader = new Thread(() -> stored[0] = PromoStore.getInstance().getDbPromoMap("ctx1"));
      reader.start();
      try {
        reader.join();
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      // A null map means the translations aren't stored yet, so the wait goes on.
      return stored[0] != null;
    });
    // Context ctx1's title key holds "Hello", as the server was given at setup.
    assertEquals("Hello", stored[0].get("title"));
  }
}
