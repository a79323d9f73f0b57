/*
 * Wraps an ElementInfo with state flags and fills in its id and name from JSON only where they are
 * still empty, so values already set are never overwritten.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import org.json.JSONObject;

public class PromotionJsonLoader {
    public ElementInfo promotion;
    public boolean updated = false;
    public boolean nameSet = false;
    public boolean idSet = false;
    public boolean isSelected = false;
    public boolean isVisible = false;
    public boolean isEnabled = false;
    public long lastUpdated = -1L;

    /**
     * The updated flag is sticky: passing false never clears an earlier true. optString returns an
     * empty string for a missing key, so the field stays empty.
     */
    public void applyJson(JSONObject promotionJson, boolean updated){
        if(updated)
            this.updated = true;
        ElementInfo ei = this.promotion;
        if(TextUtils.isEmpty(ei.id)) ei.id = promotionJson.optString("id");
        if(TextUtils.isEmpty(ei.name)) ei.name = promotionJson.optString("name");
    }
    public PromotionJsonLoader(ElementInfo promotion,boolean updated){
        try{
            this.promotion = promotion;
            this.updated = updated;
        }catch(Exception e){
            SynoTorLog.error(e.getMessage());
        }
    }
}
