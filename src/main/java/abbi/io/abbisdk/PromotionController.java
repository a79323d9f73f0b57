package abbi.io.abbisdk;

/**
 * View listener that can close the promotion it presents.
 */
public interface PromotionController extends ViewListener {
    void dismiss();
}
