package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The campaigns that filterByImpressions drops whatever their caps: the one the campaign state
 * marked as excluded (PromotionManager3.excludedId, a campaign fetched on its own to be shown
 * directly).
 */
public final class ImpressionFilter {

    public static List<JSONObject> getExcluded(List<JSONObject> camps) {
        ArrayList<JSONObject> excluded = new ArrayList<>();
        String excludedId = PromotionDataManager.instance.promoState.excludedId;
        if (excludedId == null) {
            return excluded;
        }
        for (JSONObject camp : camps) {
            if (excludedId.equals(camp.optString("_id"))) {
                excluded.add(camp);
            }
        }
        return excluded;
    }
}
