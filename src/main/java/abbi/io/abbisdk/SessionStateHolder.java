package abbi.io.abbisdk;

/**
 * Holds the current controller state. Only state is volatile; instance is not.
 */
public class SessionStateHolder {
    public static SessionStateHolder instance;

    public static final Object instanceLock = new Object();

    public volatile BaseController state;

    // Kept here: the event bus holds its listeners only weakly.
    public ForegroundTokenRefresher tokenRefresher;

    public SessionStateHolder() {
        tokenRefresher = new ForegroundTokenRefresher();
    }

    public static SessionStateHolder getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new SessionStateHolder();
                }
            }
        }
        return instance;
    }

    public boolean hasTrackingState() {
        // True only for the preview or walkthrough editor states. A null state gives false.
        return state != null && (state instanceof PromotionPreviewActivity || state instanceof WalkthroughEditor);
    }

    public boolean hasSimulatorState() {
        return state != null && (state instanceof PowerModeSimulator);
    }

    public boolean isNotStopSimulateState() {
        return state != null && !(state instanceof StopSimulateEvent);
    }

    /**
     * True while a power-mode controller is current, i.e. not the idle StopSimulateEvent.
     */
    public boolean isNotK5State() {
        return isNotStopSimulateState();
    }

    /**
     * Power mode is on: events are sent with mode "pm".
     */
    public boolean isPmMode() {
        return isNotStopSimulateState();
    }

    /**
     * A controller waits for the fetched campaigns (simulate), so a data fetch must not clear them.
     */
    public boolean hasPendingState() {
        return hasSimulatorState();
    }

    /**
     * Power mode holds the session: coming back from the background does not restart it.
     */
    public boolean isSessionHeld() {
        return isNotStopSimulateState();
    }

    /**
     * Simulate plays campaigns like a real user session, so its session restarts as usual.
     */
    public boolean canRestartSession() {
        return hasSimulatorState();
    }
}
