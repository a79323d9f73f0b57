/*
 * Draws a full-screen RelativeLayout on the current activity's decor view whose background is a
 * StrokeRectDrawable outlining the given area in the error color, and keeps it in the controller's
 * overlay field. An overlay already attached for that controller is removed first, so repeated
 * runs do not stack outlines. A null area only clears the overlay. RemoveOverlayRunnable undoes
 * the work by the same field.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class AddOverlayRunnable implements Runnable {

  public final RectF area;
  public final BaseController presenter;

  public AddOverlayRunnable(BaseController presenter, RectF currentFocusArea) {
    this.presenter = presenter;
    this.area = currentFocusArea;
  }

  @Override
  public void run() {
    try {
      final Activity activity = AppInspector.getInstance().findCurrentActivity();
      if (activity != null) {
        // peekDecorView returns null while the window has no decor yet; then nothing changes and
        // any earlier overlay stays attached.
        final View view = activity.getWindow().peekDecorView();
        if (view != null) {
          final ViewGroup decorView = (ViewGroup) view;
          RelativeLayout layout = null;
          // Only an attached overlay is removed here; a detached one is simply replaced when the
          // field is reassigned below.
          if (presenter.overlay != null && presenter.overlay.getParent() != null) {
            ((ViewGroup) presenter.overlay.getParent()).removeView(presenter.overlay);
            presenter.overlay = null;
          }
          // The color is parsed before the area check, so a bad color string ends in the catch
          // block after the old overlay has already been removed.
          final int color = Color.parseColor(ThemeConstants.colorError);
          if (area != null) {
            layout = new RelativeLayout(AppInspector.getInstance().findCurrentActivity());
            layout.setLayoutParams(
              new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The stroke width 10 and the focus rectangle are handed to StrokeRectDrawable, which
            // draws the outline as the layout's background.
            WindowViewUtils.setViewBackground(layout, new StrokeRectDrawable(color, 10, area));
          }
          // With a null area this stores null, which makes a run with no area act as a plain
          // removal.
          presenter.overlay = layout;
          if (layout != null) {
            decorView.addView(presenter.overlay);
          }
        }
      }
    } catch (Exception ex) {
      SynoTorLog.error(ex.toString());
    }
  }
}
