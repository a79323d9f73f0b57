/*
 * Carries the PowerModeMenu that SimulateErrorRunnable uses to show the Simulate failure dialog.
 */
package abbi.io.abbisdk;

public class SimulateErrorCallback implements ApiUploader.SimulateCallback {
    public final PowerModeMenu owner;

    public SimulateErrorCallback(PowerModeMenu powerModeMenu) {
        owner = powerModeMenu;
    }
}
