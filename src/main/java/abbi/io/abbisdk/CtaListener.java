package abbi.io.abbisdk;

/**
 * Events a campaign view sends up to whoever presents it. ActionHandler.CtaListener is the name
 * the views mostly use; it extends this one.
 */
public interface CtaListener {

    /** A CTA fired without a clicked element (backcover touch, step trigger, dismiss...). */
    void onCtaTriggered(long ctaId, String cta, String promotionId);

    /** The user clicked an element that carries a CTA. */
    void onCtaClicked(ActionHandler handler);

    /** A carousel left a slide: the slide, the slide before it, and that slide's visit count. */
    void onSlideClicked(int slideIndex, Integer previousIndex, int visitCount);

    /** A carousel showed a slide: the slide, the slide before it, and that slide's visit count. */
    void onSlideTransferred(int slideIndex, Integer previousIndex, int visitCount);
}
