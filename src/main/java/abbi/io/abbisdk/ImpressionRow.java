package abbi.io.abbisdk;

/**
 * One row of the `WMTranslation` table: the translated text (value, stored encrypted) of one
 * text key within one language context.
 */
public class ImpressionRow {
    public String contextId;
    public String key;
    public String value;

    public ImpressionRow(String contextId, String key, String value) {
        this.contextId = contextId;
        this.key = key;
        this.value = value;
    }
}
