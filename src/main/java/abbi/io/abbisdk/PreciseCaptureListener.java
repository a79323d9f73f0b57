package abbi.io.abbisdk;

/**
 * The presenter side of precise capture: taps on the capture button bar (PreciseCaptureView2) and
 * the reset to level 0 when a new view is probed (OverlayController.setPreciseCaptureLevel).
 */
public interface PreciseCaptureListener {
    // The x button.
    void onCancel();

    // The start-precise button.
    void onStartPrecise();

    // The v button.
    void onConfirm();

    // A new view was probed; the walk starts again at level 0.
    void onCaptureLevelReset();
}
