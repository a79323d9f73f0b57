package abbi.io.abbisdk;

/**
 * Posted to the main looper when the goals (segmentations) request for Simulate fails: tells the
 * user on the power-mode menu.
 */
public class GoalsLoadErrorTask implements Runnable {
    public final SimulateErrorCallback callback;

    public GoalsLoadErrorTask(SimulateErrorCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        PowerModeMenu.showTitledDialog(callback.owner, "Failed to get goals");
    }
}
