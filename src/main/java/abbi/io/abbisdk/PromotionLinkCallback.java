/*
 * Completes a linked-campaign request started by fetchLinkedPromotion. A response goes to
 * storePromotion with the link's events source. On failure, the stored copy, if any, is passed to
 * storePromotion the same way, so its images and nested links still load.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PromotionLinkCallback  implements ResponseCallback {
    public final String promotionId;
    public final PromotionManager3 manager;
    public final int linkType;

    public PromotionLinkCallback(PromotionManager3 manager, String promotionId, int linkType) {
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
        }
    }

    @Override
    public void onResponse(JSONObject res, Map<String, List<String>> headers) {
        PromotionManager3.storePromotion(manager, res, promotionId, linkType);
    }
}
