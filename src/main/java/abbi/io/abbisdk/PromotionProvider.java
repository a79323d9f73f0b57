package abbi.io.abbisdk;

/**
 * A StepHandler that works on the campaign the step belongs to.
 */
public interface PromotionProvider extends StepHandler {
}
