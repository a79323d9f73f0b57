/*
 * Holds translation tables and looks up translated strings for named text info objects. There are
 * two sources: a flat key-to-text map read from the promo store by loadTranslations, and
 * per-context maps built from JSON by loadLanguageMaps. translate picks between them by whether
 * any language map has been loaded, so once loadLanguageMaps has stored an entry, the flat map is
 * no longer consulted. When a key, context or table is missing, lookups return null instead of
 * throwing.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 *     this class provides text translation functionality
 */

public class LanguageTranslator {

    /**
     * Created lazily on the first getInstance call and shared by later callers.
     */
    public static volatile LanguageTranslator instance = null;
    public Map<String, String> translations = null;
    /**
     * Context id to a key-to-translation map; translate uses these in place of translations
     * whenever this holds any entry.
     */
    public Map<String, Map<String, String>> languageMaps = new HashMap<>();

    public static LanguageTranslator getInstance() {
        if (instance == null) {
            instance = new LanguageTranslator();
        }
        return instance;
    }

    /**
     * @param languageMap - maps each language context id to an object of keys and their translations
     */
    public void loadLanguageMaps(JSONObject languageMap) {
        try {
            // Each top-level key is a context id; values that are not JSON objects are skipped.
            Iterator<String> mapLanguageCodes = languageMap.keys();
            while (mapLanguageCodes.hasNext()) {
                String mapLanguageCode = mapLanguageCodes.next();
                JSONObject mapObject = languageMap.optJSONObject(mapLanguageCode);
                if (mapObject != null) {
                    Iterator<String> mapKeys = mapObject.keys();
                    Map<String, String> translations = new HashMap<>();
                    while (mapKeys.hasNext()) {
                        String mapKey = mapKeys.next();
                        // optString stores non-string JSON values in their string form, so every
                        // translation is kept as text.
                        String translation = mapObject.optString(mapKey);
                        translations.put(mapKey, translation);
                    }
                    // A later load for the same context id replaces its whole map rather than
                    // merging keys.
                    this.languageMaps.put(mapLanguageCode, translations);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("Failed to create Language Map" + e);
        }
    }

    /**
     * @param translationsKey - the dbPromo key of the translations
     */
    public void loadTranslations(String translationsKey) {
        try {
            // Replaces the flat map with the store's map under this key; if the call throws, the
            // previous map stays.
            translations = PromoStore.getInstance().getDbPromoMap(translationsKey);
        } catch (Exception e) {
            SynoTorLog.error("failed to create language map " + e);
        }
    }

    /**
     *
     * @param translationsKey - an object holding text info objects, each with a "key" and, when language maps are loaded, a "contextId"
     * @param textInfo - the name of the text info object to translate
     * @return null or the translated string
     */
    public String translate(JSONObject translationsKey, String textInfo) {
        String translated = null;
        try {
            if (translationsKey != null) {
                JSONObject textInfoObject = translationsKey.optJSONObject(textInfo);
                if (textInfoObject != null) {
                    // Language maps take precedence: with any maps loaded, {"title": {"key": "k1",
                    // "contextId": "fr"}} resolves languageMaps["fr"]["k1"]; otherwise it resolves
                    // translations["k1"].
                    if (languageMaps.isEmpty()) {
                        String key = textInfoObject.optString("key");
                        if (translations != null && !translations.isEmpty() && translations.containsKey(key)) {
                            translated = translations.get(key);
                        }
                    } else {
                        String languageCode = textInfoObject.optString("contextId");
                        String key = textInfoObject.optString("key");
                        // Key and contextId must both be non-empty, so an object without a
                        // contextId yields null even when its key exists in some map.
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(languageCode) && !languageMaps.isEmpty() && languageMaps.containsKey(languageCode)) {
                            Map<String, String> languageMap = languageMaps.get(languageCode);
                            if (languageMap != null && !languageMap.isEmpty() && languageMap.containsKey(key)) {
                                translated = languageMap.get(key);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to translate" + e);

        }
        return translated;
    }
}
