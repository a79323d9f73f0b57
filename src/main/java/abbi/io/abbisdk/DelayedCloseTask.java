/*
 * Runnable that calls the overlay's onCloseRequested; it is posted with a 50 ms delay when the
 * anchor detaches or becomes invisible.
 */
package abbi.io.abbisdk;

public class DelayedCloseTask implements Runnable {
    public final PromotionOverlayView2 promotionOverlayView2;

    public DelayedCloseTask(PromotionOverlayView2 promotionOverlayView2) {
        this.promotionOverlayView2 = promotionOverlayView2;
    }

    @Override
    public void run() {
        promotionOverlayView2.onCloseRequested();
    }
}
