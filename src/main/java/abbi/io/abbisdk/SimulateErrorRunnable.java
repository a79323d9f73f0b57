/*
 * Shows a titled "Failed to start Simulate" error dialog on the PowerModeMenu held by the given
 * SimulateErrorCallback.
 */
package abbi.io.abbisdk;

public class SimulateErrorRunnable implements Runnable {
    public final SimulateErrorCallback callback;

    public SimulateErrorRunnable(SimulateErrorCallback simulateErrorCallback) {
        callback = simulateErrorCallback;
    }

    public void run() {
        PowerModeMenu.showTitledDialog(callback.owner, "Failed to start Simulate");
    }
}
