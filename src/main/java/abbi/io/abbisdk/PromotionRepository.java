/*
 * Holds a single shared instance with lists of promotions, campaigns, screen entries and pending
 * events, and finds entries by linear scan. Apart from pendingEvents, the lists start out null and
 * are assigned from outside; each lookup treats a null list as no match.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.ArrayList;
import java.util.List;

public class PromotionRepository {
    public static PromotionRepository instance;
    public ArrayList<CustomLabel> pendingEvents = new ArrayList<>();
    public ArrayList<WMPromotionObject> promotions;
    public List<ModelHolder> campaigns;
    public List<ScreenEntry> filteredItems;
    public List<ScreenEntry> promotionItems;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static PromotionRepository getInstance() {
        if (PromotionRepository.instance == null) {
            PromotionRepository.instance = new PromotionRepository();
        }
        return PromotionRepository.instance;
    }

    /**
     * Returns the first promotion whose id equals the argument; a null argument matches none.
     */
    public WMPromotionObject findPromotionById(String promotionId) {
        if (promotions == null) {
            return null;
        }
        for (WMPromotionObject promotion : promotions) {
            if (promotion.mPromotionId.equals(promotionId)) {
                return promotion;
            }
        }
        return null;
    }

    /**
     * Overwrites only the first entry with the same id, keeping its position; if no entry matches,
     * the list is unchanged and nothing is appended.
     */
    public void replacePromotion(WMPromotionObject promotion) {
        if (promotions == null) {
            return;
        }
        for (int i = 0; i < promotions.size(); i++) {
            if (promotions.get(i).mPromotionId.equals(promotion.mPromotionId)) {
                promotions.set(i, promotion);
                break;
            }
        }
    }

    /**
     * A null id returns null straight away; null records and records with a null key are skipped
     * during the scan.
     */
    public ModelHolder findCampaignById(String campaignId) {
        if (campaignId == null) {
            return null;
        }
        if (campaigns != null) {
            for (int i = 0; i < campaigns.size(); i++) {
                ModelHolder record = campaigns.get(i);
                if(record != null){
                    if (record.key != null && record.key.equals(campaignId)) {
                        return campaigns.get(i);
                    }
                }
            }
        }
        return null;
    }
}
