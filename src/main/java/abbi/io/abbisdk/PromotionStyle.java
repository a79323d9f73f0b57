/*
 * Reads show and color from JSON, with defaults of true and light gray; with null JSON, show stays
 * false.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class PromotionStyle {
    public boolean show;
    public String color = ThemeConstants.colorLightGray;

    public PromotionStyle(JSONObject jsonObject){
        if(jsonObject!=null){
            show = jsonObject.optBoolean("show",true);
            color = jsonObject.optString("color", ThemeConstants.colorLightGray);
        }
    }

}
