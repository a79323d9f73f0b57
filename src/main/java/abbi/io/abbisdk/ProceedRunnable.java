/*
 * Runs one second after a recapture upload and reopens the element overlay for the recaptured
 * element; with no element info it does nothing.
 */
package abbi.io.abbisdk;

public class ProceedRunnable implements Runnable {
    public final SaveResponseListener parent;

    public ProceedRunnable(SaveResponseListener parent2) {
        this.parent = parent2;
    }

    public void run() {
        if (this.parent.owner.elementInfo != null) {
            this.parent.owner.replaceCurrent(new ElementOverlay(this.parent.owner.host, this.parent.owner.elementInfo));
        }
    }
}
