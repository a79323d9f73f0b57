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
        // A failure still counts toward the batch. If it is the last one, the batch is completed
        // as in processPromotion: A-B test locked ids are removed, the lists sorted, and default
        // mode enabled.
        if (manager.fetchedCount.incrementAndGet() == manager.expectedCount) {
            if (manager.abTests != null) {
                manager.delayedIds.removeAll((List<String>) manager.abTests.lock);
            }
            manager.sortByPriority(manager.delayedIds, manager.priorities);
            manager.sortByPriority(manager.staticIds, manager.priorities);
            PromotionDataManager.instance.enableDefaultMode();
        }
    }

    @Override
    public void onResponse(JSONObject response, Map<String, List<String>> headerFields) {
        manager.processPromotion(response, promotion, true);
    }
}
