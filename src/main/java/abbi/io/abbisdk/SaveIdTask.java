package abbi.io.abbisdk;

/**
 * Background task that records a campaign's id and context id in the campaign cache.
 */
public class SaveIdTask implements Runnable {
    public final PromoStore owner;
    public final String promotionId;
    public final String contextId;

    public SaveIdTask(PromoStore promoStore, String promotionId, String contextId) {
        this.owner = promoStore;
        this.promotionId = promotionId;
        this.contextId = contextId;
    }

    @Override
    public void run() {
        owner.storage.saveId(promotionId, contextId);
    }
}
