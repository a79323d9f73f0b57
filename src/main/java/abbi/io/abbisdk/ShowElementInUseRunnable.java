/*
 * Posted to the main thread on error 101 to show the owner's element-in-use dialog.
 */
package abbi.io.abbisdk;

public class ShowElementInUseRunnable implements Runnable {
    public final SaveResponseListener parent;

    public ShowElementInUseRunnable(SaveResponseListener parent2) {
        this.parent = parent2;
    }

    public void run() {
        SaveEditsAction.showElementInUseError(this.parent.owner);
    }
}
