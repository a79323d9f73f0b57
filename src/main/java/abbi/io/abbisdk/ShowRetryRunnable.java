/*
 * Posted to the main thread on other recapture errors to show the retry dialog.
 */
package abbi.io.abbisdk;

public class ShowRetryRunnable implements Runnable {
    public final SaveResponseListener parent;

    public ShowRetryRunnable(SaveResponseListener parent2) {
        this.parent = parent2;
    }

    public void run() {
        SaveEditsAction.showRetryDialog(this.parent.owner);
    }
}
