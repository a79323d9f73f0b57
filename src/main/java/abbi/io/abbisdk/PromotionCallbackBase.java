package abbi.io.abbisdk;

/**
 * Callback given to the campaign views by their presenter (PromotionPresenter); the views call
 * dismiss on it to close the promotion.
 */
public interface PromotionCallbackBase extends PromotionController {
}
