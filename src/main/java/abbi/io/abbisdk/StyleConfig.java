/*
 * Extends GroupWidget with paging and indicator settings read from an optional "style" object in
 * the same JSON; pageIndex starts at 0.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class StyleConfig extends GroupWidget {

    public int pageIndex = 0;
    public boolean showIndicators;
    public String indicatorColor;
    public boolean enableSwipe;

    public StyleConfig(JSONObject json, String type) {
        super(json, type);
        try {
            JSONObject style = json.optJSONObject("style");
            if (style != null) {
                JSONObject indicators = style.optJSONObject("indicators");
                if (indicators != null) {
                    // optBoolean and optString give false and an empty string when these keys are
                    // absent.
                    showIndicators = indicators.optBoolean("show");
                    indicatorColor = indicators.optString("color");
                }
                // Defaults to true when the key is absent, but stays false when the whole style
                // object is missing.
                enableSwipe = style.optBoolean("enableSwipe", true);
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }
}
