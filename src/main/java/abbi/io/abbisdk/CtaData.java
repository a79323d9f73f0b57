package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import org.json.JSONObject;

/**
 * A native rate-us campaign (cls NATIVE_RATE_US): no views of its own, only the CTA reported once
 * the store review flow has been played. The CTA is read like an element's, from "cta" and
 * "cta_id".
 */
public class CtaData extends WMPromotionObject {

    public String action;
    public long ctaId;

    public CtaData(JSONObject promotionData) {
        super(promotionData);
        action = promotionData.optString("cta");
        ctaId = promotionData.optLong("cta_id");
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("cta", action);
            json.put("cta_id", ctaId);
        } catch (Exception e) {
            SynoTorLog.error(String.valueOf(e.getMessage()));
        }
        return json;
    }
}
