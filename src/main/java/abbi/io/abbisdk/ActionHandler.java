package abbi.io.abbisdk;

/**
 * A campaign element that carries a call to action (button, image, layout, link, carousel):
 * the CTA string (e.g. "abbi://close", "abbi://submit") and its id, read by the CtaListener the
 * element reports its clicks to.
 */
public interface ActionHandler {

    String getCta();

    long getCtaId();

    /**
     * Receiver of a campaign's CTA and slide events; the presenter forwards them to
     * PromotionManager2, a form view stores its answers first and passes them on.
     */
    interface CtaListener extends abbi.io.abbisdk.CtaListener {
    }
}
