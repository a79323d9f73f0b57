package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles the content request for one campaign in the list. Success stores and processes the fresh
 * content.
 */
public class ContentFetchCallback implements ResponseCallback {
    public final JSONObject promotion;
    public final PromotionManager3 manager;

    public ContentFetchCallback(PromotionManager3 manager, JSONObject promotion) {
        this.manager = manager;
        this.promotion = promotion;
    }

    @Override
    public void onError(JSONObject res, Error e) {
        SynoTorLog.error("getPromotionContent#httpCallCompletedWithError() error. res: " + ((res != null)? res.toString(): "no json"));
        // A failure still counts toward the batch. If it is the last one, default mode is enabled
        // without the A-B removal and sorting that processPromotion does.
        if (manager.fetchedCount.incrementAndGet() == manager.expectedCount) {
            PromotionDataManager.instance.enableDefaultMode();
        }
    }

    @Override
    public void onResponse(JSONObject response, Map<String, List<String>> headerFields) {
        manager.processPromotion(response, promotion, true);
    }
}
