/*
 * A Runnable that detaches from the decor the five overlay views that refreshViews attached, in
 * the order result view, step label, highlight, wrapper, tracker; it removes wrapperLayout rather
 * than bubbleView.
 */
package abbi.io.abbisdk;

public class ViewReleaser implements Runnable {

    public final OverlayController owner;

    public ViewReleaser(OverlayController owner) {

        this.owner = owner;
    }

    @Override
    public void run() {

        {
            WindowViewUtils.removeFromDecor(this.owner.resultView);
            WindowViewUtils.removeFromDecor(this.owner.stepLabel);
            WindowViewUtils.removeFromDecor(this.owner.highlightView);
            WindowViewUtils.removeFromDecor(this.owner.wrapperLayout);
            WindowViewUtils.removeFromDecor(this.owner.progressTracker);
        }

    }
}
