/*
 * Group widget that also reads an optional "doneStyle" object into a PromotionConfig; if the
 * object is absent or parsing throws, doneStyle stays null and any error is logged.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class DoneStyledElement extends GroupWidget {
    public PromotionConfig doneStyle;

    public DoneStyledElement(JSONObject priv, String type) {
        super(priv, type);
        try {
            JSONObject doneStyleJson = priv.optJSONObject("doneStyle");

            if (doneStyleJson != null)
                doneStyle = ViewStyleParser.parseViewStyle(doneStyleJson);
        }catch(Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }
}
