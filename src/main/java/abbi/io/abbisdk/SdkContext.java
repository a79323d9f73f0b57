/*
 * Holds session state, session info and a lazily created overlay controller; release hands the
 * overlay to a ViewReleaser on the main thread and drops it, so the next getOverlay builds a new
 * one.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;

public class SdkContext {

    public Object sessionState;
    public Object sessionInfo;
    public Object overlay;

    public SdkContext(SessionStateHolder state) {
        sessionState = state;
        sessionInfo = new SessionInfo();
    }

    public OverlayController getOverlay() {
        OverlayController synoTorOverlay = (OverlayController) overlay;

        if (synoTorOverlay == null) {
            synoTorOverlay = new OverlayController();
            overlay = synoTorOverlay;
        }

        return synoTorOverlay;
    }

    public void release(){
        OverlayController overlay1 = (OverlayController) overlay;

        if (overlay1 != null) {
            Looper mainLooper = Looper.getMainLooper();
            new Handler(mainLooper).post(new ViewReleaser(overlay1));
            overlay = null;
        }
    }
}
