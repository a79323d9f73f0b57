/*
 * Completes a single-campaign request the way the link callback does: the response, or on failure
 * the stored copy if one exists, goes through storePromotion with the given events source. After
 * each store, sampling is started on PromotionTracker2. A failure with nothing stored only logs.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PromotionRefreshCallback  implements ResponseCallback {
    public final String promotionId;
    public final PromotionManager3 manager;
    public final int linkType;

    public PromotionRefreshCallback(PromotionManager3 manager, String promotionId, int linkType) {
        this.manager = manager;
        this.promotionId = promotionId;
        this.linkType = linkType;
    }

    @Override
    public void onError(JSONObject res, Error error) {
        SynoTorLog.error("Couldn't get promotion: " + promotionId);
        JSONObject json = manager.getCachedPromotion(promotionId);
        if (json != null) {
            PromotionManager3.storePromotion(manager, json, promotionId, linkType);
            PromotionTracker2.INSTANCE.startSampling2();
        }
    }

    @Override
    public void onResponse(JSONObject res, Map<String, List<String>> headers) {
        PromotionManager3.storePromotion(manager, res, promotionId, linkType);
        PromotionTracker2.INSTANCE.startSampling2();
    }
}
