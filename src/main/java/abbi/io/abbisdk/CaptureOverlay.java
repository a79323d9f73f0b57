package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the capture overlays (ElementCaptureController, MappedViewRecorder): a HighlightOverlay
 * that receives view touches from ViewMapperTouchListener while capture runs. Results go to
 * callback (CaptureOverlay.OverlayCallback, the presenter).
 */
public abstract class CaptureOverlay extends HighlightOverlay implements ViewMapperTouchListener.TouchInterceptor {

    public CaptureOverlay(OverlayCallback callback) {
        super(callback);
    }

    /**
     * The panel closed: start receiving view touches.
     */
    @Override
    public void onClose() {
        register();
    }

    /**
     * The panel shows again: stop receiving view touches.
     */
    @Override
    public void onShow() {
        unregister();
    }

    public void register() {
        ViewMapperTouchListener.getInstance().addListener(this);
    }

    public void unregister() {
        ViewMapperTouchListener.getInstance().removeListener(this);
    }

    public void onDestroy() {
        onShow();
    }

    /**
     * Hands the recorded elements to the callback. This base records none.
     */
    public void flushSteps() {
        if (callback != null) {
            callback.onElementsReady(new ArrayList<WalkthroughElement>(), new HashMap<String, byte[]>());
        }
    }

    /**
     * Ends the capture and hands over what was recorded.
     */
    public void cancel() {
        onDestroy();
        flushSteps();
    }
}
