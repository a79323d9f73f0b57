/*
 * A Runnable that passes each built overlay view of an OverlayController to its overlayCallback,
 * in the order bubble, result view, step label, progress tracker, highlight. Views that are still
 * null are skipped, and a null callback skips all of them. The first exception stops the rest and
 * is logged.
 */
package abbi.io.abbisdk;

public class ViewAttachNotifier implements Runnable {

    public final OverlayController owner;

    public ViewAttachNotifier(OverlayController overlayController) {
        this.owner = overlayController;
    }

    @Override
    public void run() {
        try {
            if (this.owner.overlayCallback != null) {
                if (this.owner.bubbleView != null) {
                    // The bubble itself is passed, not the wrapperLayout that refreshViews
                    // attaches.
                    this.owner.overlayCallback.apply(this.owner.bubbleView);
                }
                if (this.owner.resultView != null) {
                    this.owner.overlayCallback.apply(this.owner.resultView);
                }
                if (this.owner.stepLabel != null) {
                    this.owner.overlayCallback.apply(this.owner.stepLabel);
                }
                if (this.owner.progressTracker != null) {
                    this.owner.overlayCallback.apply(this.owner.progressTracker);
                }
                if (this.owner.highlightView != null) {
                    this.owner.overlayCallback.apply(this.owner.highlightView);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }
}
