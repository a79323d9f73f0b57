package abbi.io.abbisdk;

/**
 * The owner of a PreciseCaptureView (the overlay controller): told the level of the probed view so
 * it can show the level-up / level-down buttons.
 */
public interface PreciseCaptureController {
    /**
     * level is the depth above the probed view; setState is true when a parent above it can still
     * be reached.
     */
    void setPreciseCaptureLevel(int level, boolean setState);
}
