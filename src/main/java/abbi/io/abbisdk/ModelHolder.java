package abbi.io.abbisdk;

/**
 * Container for a {@link PromotionItem}
 */
public class ModelHolder extends ScreenEntry {

    public PromotionItem config;

    /**
     * Stores the given item directly; config may be null.
     */
    public ModelHolder(PromotionItem config) {
        this.config = config;
    }
}
