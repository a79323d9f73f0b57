package abbi.io.abbisdk;

/**
 * Steps run around the campaign-list response of AppInspector.fetchPromotions.
 */
public class PromotionLifecycle {

    /**
     * Runs before a new campaign list is applied. The ids and priorities built from the previous
     * list are dropped, so a campaign the server no longer sends is not kept and a refetch does
     * not list the same id twice.
     */
    public static void onPromotionsReceived() {
        try {
            PromotionDataManager.instance.promoState.reset();
        } catch (Exception e) {
            SynoTorLog.error("failed to reset campaign lists " + e.getMessage());
        }
    }
}
