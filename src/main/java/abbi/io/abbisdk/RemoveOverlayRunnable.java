/*
 * Detaches the controller's overlay view from its parent and clears the field. An overlay that has
 * no parent is left in place, and so is its field.
 */
package abbi.io.abbisdk;

import android.view.ViewGroup;

public class RemoveOverlayRunnable implements Runnable {
  public final BaseController presenter;

  public RemoveOverlayRunnable(BaseController presenter) {
    this.presenter = presenter;
  }

  @Override
  public void run() {
    try {
      if (presenter.overlay != null && presenter.overlay.getParent() != null) {
        ((ViewGroup) presenter.overlay.getParent()).removeView(presenter.overlay);
        presenter.overlay = null;
      }
    } catch (Exception ex) {
      SynoTorLog.error(ex.toString());
    }
  }
}
