package abbi.io.abbisdk;

/**
 * Takes all five overlay views off the decor, reading whatever the owner's fields hold when it
 * runs.
 */
public class ViewReleaser implements Runnable {

    public final OverlayController owner;

    public ViewReleaser(OverlayController owner) {

        this.owner = owner;
    }

    @Override
    public void run() {

        {
            DimensionUtils.removeFromDecor(this.owner.resultView);
            DimensionUtils.removeFromDecor(this.owner.stepLabel);
            DimensionUtils.removeFromDecor(this.owner.highlightView);
            DimensionUtils.removeFromDecor(this.owner.wrapperLayout);
            DimensionUtils.removeFromDecor(this.owner.progressTracker);
        }

    }
}
