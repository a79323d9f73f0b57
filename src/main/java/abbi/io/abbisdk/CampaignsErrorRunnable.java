package abbi.io.abbisdk;

/**
 * Posted to the main looper when the campaigns request for Preview or Simulate fails: tells the
 * user on the power-mode menu.
 */
public class CampaignsErrorRunnable implements Runnable {
    public final CampaignsCallback callback;

    public CampaignsErrorRunnable(CampaignsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        PowerModeMenu.showTitledDialog(callback.owner, "Failed to get campaigns");
    }
}
