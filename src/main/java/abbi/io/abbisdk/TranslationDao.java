package abbi.io.abbisdk;

import java.util.List;

/**
 * Access to the `WMTranslation` table: one row per translated text, keyed by the language
 * context id and the text key. Implemented by TranslationDao2.
 */
public interface TranslationDao {
    void insert(ImpressionRow row);

    void deleteAll();

    List<ImpressionRow> getByContextId(String contextId);
}
