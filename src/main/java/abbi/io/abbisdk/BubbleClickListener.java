package abbi.io.abbisdk;

/**
 * Receives taps on the overlay bubbles (OverlayController.bubbleListener): the main bubble, the
 * secondary (cancel) bubble and the navigate bubble with whether it is in navigate mode.
 */
public interface BubbleClickListener {
    void onClose();

    void onReady();

    void onVisibilityChanged2(boolean isVisible);
}
