package abbi.io.abbisdk;

import android.view.MotionEvent;

/**
 * The idle controller: power mode is off and campaigns run as usual. The overlay is released, and
 * the power-mode gesture (numOfTaps fingers held for powerModeIntervalMs) starts the login.
 */
public class StopSimulateEvent extends BaseController implements LongPressDetector.LongPressListener {

    public LongPressDetector touchHandler = new LongPressDetector(this);

    public StopSimulateEvent(SdkContext host) {
        super(host);
    }

    @Override
    public void register() {
        super.register();
        // No bubble or capture views while power mode is off.
        host.release();
    }

    @Override
    public void onGlobalTouch(MotionEvent event) {
        // The detector reads the gesture from the app definition when built; this controller may
        // be built before the definition arrives, so each new gesture gets a fresh detector.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchHandler = new LongPressDetector(this);
        }
        touchHandler.handleTouch(event);
    }

    @Override
    public void onLongPress() {
        replaceCurrent(new ResetPowerModeEvent(host));
    }
}
