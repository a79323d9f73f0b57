/*
 * Main-thread task, posted by highlightElement after a hit, that sets the overlay's (false, false)
 * bubble state.
 */
package abbi.io.abbisdk;

public class OverlayUpdateRunnable implements Runnable {
    public final ElementOverlay owner;

    public OverlayUpdateRunnable(ElementOverlay owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.updateState(new AlertBubbleState(false, false));
    }
}
