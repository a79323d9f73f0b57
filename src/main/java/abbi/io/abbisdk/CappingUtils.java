/*
 * Decides whether a promotion may still be shown in this session by comparing impression counts
 * from a tracking state with the cap in the remote config. isSessionReady reports whether a
 * pending promotion and a tracking state both exist.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class CappingUtils {
    public static boolean isSessionReady() {
        return (PromotionDataManager.instance.pendingPromotion != null) &&
                SessionStateHolder.getInstance().hasTrackingState();
    }

    public static boolean isValidCapping(String campaignId, PromotionTracker2.TrackingState ts) {
        try {
            int totalCurrentImpressions = ts.impressionCount;
            int promotionImpressions = 0;
            // A campaign missing from the map, or mapped to null, counts as zero impressions.
            if (ts.impressionsByPromotion.containsKey(campaignId)) {
                Integer value = ts.impressionsByPromotion.get(campaignId);
                if (value != null) {
                    promotionImpressions = value;
                }
            }
            AppDefinition def = AppInspector.getInstance().remoteConfig;
            if (def == null)
                return false;
            JSONObject caps = def.caps;
            // With the default cap of 3, a session at 2 total impressions passes and one at 3
            // fails; the per-campaign count may reach the cap itself.
            int currentCap = caps.optInt("max_session_static_imps", 3);
            return totalCurrentImpressions < currentCap &&
                    promotionImpressions <= currentCap;
        } catch (Exception ex) {
            SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(ex, TextConcat.build("isValidCapping failed for campaign ", campaignId, " with error: ")));
        }
        return true;
    }
}
