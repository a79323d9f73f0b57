/*
 * Holds a promotion action's action, type and cta strings, read from a JSON object and written
 * back by toJson. A null JSON argument throws inside the constructor's try and is only logged,
 * which leaves all three fields null.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * Holds one promotion action's action, type and cta strings.
 */
public class PromotionAction {
    public String action;
    public String type;
    public String cta;

    public PromotionAction(JSONObject action) {
        try {
            this.action = action.optString("action");
            this.type = action.optString("type");
            this.cta = action.optString("cta");
        } catch (Exception e) {
            SynoTorLog.error("WMPromotionsActionsObject " + e.getMessage());
        }
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("action", action);
            obj.put("type", type);
            obj.put("cta", cta);
        } catch (Exception e) {
            SynoTorLog.error("Exception: " + e.getMessage());
        }
        return obj;
    }
}
