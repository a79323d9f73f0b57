/*
 * Starts the promotion named in a click URL and records which promotion it was linked from. run
 * takes the text after "promotion/" as the id and looks the promotion up. It then stamps the
 * source id and tag onto the promotion's events data and adds one session. Finally it hides the
 * keyboard, resets playback and starts the promotion with the given click type. A URL without an
 * id segment does nothing, an unknown id is logged, and any exception is logged.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionEventsData;
import abbi.io.abbisdk.model.WMPromotionObject;

/**
 * Runnable for activating linked Promotions
 */
public class LinkedPromotionRunnable implements Runnable {

    public final String clickUrl;
    public final String sourcePromotionId;
    public final String sourceTag;
    public final int clickType;

    public LinkedPromotionRunnable(String clickUrl, String sourcePromotionId, String sourceStrategy, int clickType) {
        this.clickUrl = clickUrl;
        this.sourcePromotionId = sourcePromotionId;
        this.sourceTag = sourceStrategy;
        this.clickType = clickType;
    }

    @Override
    public void run() {
        try {
            // E.g. "x/promotion/42" splits into ["x/", "42"], giving id "42". A URL without
            // "promotion/" yields one piece, and nothing happens.
            String[] promotionIdData = clickUrl.split("promotion/");
            if (promotionIdData.length > 1) {
                String promotionId = promotionIdData[1];
                WMPromotionObject promotionObject = PromotionDataManager.instance.loadPromotionFromCache(promotionId);
                // With tracking state, the repository result replaces the cache result, even when
                // the repository returns null.
                if (SessionStateHolder.getInstance().hasTrackingState()) {
                    promotionObject = PromotionRepository.getInstance().findPromotionById(promotionId);
                }
                if (promotionObject != null) {
                    SynoTorLog.info("Campaign %s was linked from campaign %s", promotionId, sourcePromotionId);
                    PromotionEventsData promotionEventsData = promotionObject.mPromotionEventsData;
                    promotionEventsData.label = sourcePromotionId;
                    promotionEventsData.auxText = sourceTag;
                    promotionEventsData.sessionCount++;
                    KeyboardVisibilityListener.hideKeyboard();
                    PromotionManager2 promotionManager = PromotionManager2.getInstance();
                    promotionManager.resetPlayback();
                    promotionManager.startPromotion(promotionObject, clickType);
                } else {
                    SynoTorLog.error("Couldn't find promotion by id for linked promotion. click-type: %s", clickUrl);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(e.toString());
        }
    }
}
