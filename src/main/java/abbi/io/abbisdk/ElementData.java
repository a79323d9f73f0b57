/*
 * Holds one element's settings read from a JSON object, can copy them, and writes them back to
 * JSON. Because the opt getters are used, a missing string key becomes an empty string and a
 * missing cta_id becomes 0.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class ElementData {
    public JSONObject style;
    public String type;
    public String text;
    public String url;
    public String uri;
    public String redirectRegex;
    public String uuid;
    public String elementId;
    public String ctaLabel;
    public JSONObject richText;
    public long ctaId;
    public String sourceId = "";
    public JSONObject translatableFields;

    /**
     * Shallow copy: style, richText and translatableFields refer to the same JSONObject instances
     * as the source, so editing one of them affects both objects.
     */
    public ElementData(ElementData obj) {
        style = obj.style;
        type = obj.type;
        elementId = obj.elementId;
        text = obj.text;
        url = obj.url;
        uri = obj.uri;
        redirectRegex = obj.redirectRegex;
        ctaLabel = obj.ctaLabel;
        richText = obj.richText;
        ctaId = obj.ctaId;
        sourceId = obj.sourceId;
        translatableFields = obj.translatableFields;
    }

    public ElementData(JSONObject priv, String sourceId) {
        style = priv.optJSONObject("style");
        type = priv.optString("type");
        elementId = priv.optString("elementid");
        text = priv.optString("text");
        url = priv.optString("url");
        uri = priv.optString("uri");
        redirectRegex = priv.optString("redirect_dismiss_regex");
        ctaLabel = priv.optString("cta");
        ctaId = priv.optLong("cta_id");
        richText = ViewHelper3.decodeBase64Json(priv.optString("richtext"));
        uuid = priv.optString("uuid");
        translatableFields = priv.optJSONObject("translatableFields");
        this.sourceId = sourceId;
    }

    /**
     * Builds a new JSON object with the fields under their input keys. A put with a null value
     * leaves the key out, so a null style or translatableFields is absent from the output.
     */
    public JSONObject toJson() {
        JSONObject data = new JSONObject();

        try {
            data.put("style", style);
            data.put("type", type);
            data.put("elementid", elementId);
            data.put("text", text);
            data.put("url", url);
            data.put("uri", uri);
            data.put("redirect_dismiss_regex", redirectRegex);
            data.put("cta", ctaLabel);
            data.put("cta_id", ctaId);

            // Rich text is written Base64-encoded under "rtf", and only when it is present.
            if (richText != null) {
                String richTextEncoded = ViewHelper3.base64Encode(richText.toString());
                data.put("rtf", richTextEncoded);
            }
            data.put("translatableFields", translatableFields);
        } catch (Exception e) {
            SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(e, ABBI$$ExternalSyntheticOutline2.m("Exception: ")));
        }

        return data;
    }
}
