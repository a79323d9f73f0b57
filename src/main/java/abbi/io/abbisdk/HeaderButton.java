/*
 * Holds one header button's settings, read from a JSON object in which every key is optional.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class HeaderButton {
    public String url;
    public int size;
    public int paddingLeft;
    public int paddingRight;
    public String accessibilityLabel;
    public String direction = "left";

    // constructor to create HeaderButton object from JSON
    public HeaderButton(JSONObject headerJson) {
        try {
            // Missing keys give direction "left", empty strings for url and accessibilityLabel,
            // and 0 for size and padding.
            direction = headerJson.optString("direction", "left");
            url = headerJson.optString("url");
            size = headerJson.optInt("size");
            paddingLeft = headerJson.optInt("padding-left");
            paddingRight = headerJson.optInt("padding-right");
            accessibilityLabel = headerJson.optString("accessibilityLabel");
        } catch (Exception ex) {
            SynoTorLog.error("" + ex);
        }
    }
}
