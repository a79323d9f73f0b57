package abbi.io.abbisdk;

/**
 * A capture overlay as the presenters drive it: onClose when the power-mode panel closes (capture
 * runs), onShow when it shows again (capture stops).
 */
public interface OverlayPresenter {
    void onShow();

    void onClose();
}
