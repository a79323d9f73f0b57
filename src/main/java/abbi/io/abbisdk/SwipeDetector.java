/*
 * Filters touch events for one target view and forwards only the ones a listener should see.
 * Events outside the target's visible rectangle are passed straight through. Inside it, a
 * down-move-up sequence is forwarded as its up event only when the swipe is fast or long enough
 * and goes in the configured direction. A percentage sensitivity sets both the speed threshold and
 * the distance slop, and the view and the listener are held weakly.
 */
package abbi.io.abbisdk;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class SwipeDetector {

  /**
   * Speed limit in px per ms, from 0.5 at sensitivity 0 to 8.0 at sensitivity 100.
   */
  public float threshold;

  public WeakReference<TouchForwarder> listener;

  public WeakReference<View> targetView;

  public MotionEvent downEvent = null;

  public boolean moved = false;

  /**
   * Distance limit, compared with distances converted to dp; sensitivity 50 gives
   * (int)(0.5*230)+10 = 125.
   */
  public int slopPx;

  /**
   * One of "left", "right", "top", "bottom" or "any_side"; any other value never forwards a swipe.
   */
  public String direction;

  public SwipeDetector(int sensitivity, String direction, View targetView, TouchForwarder listener) {
    this.listener = new WeakReference<>(listener);
    this.targetView = new WeakReference<>(targetView);

    float percentage = sensitivity / 100.0f;
    this.threshold = 7.5f * percentage + 0.5f;
    this.slopPx = (int)(percentage * 230) + 10;
    this.direction = direction;
  }

  public void onTouchEvent(MotionEvent event) {

    try {
      // If the view has been garbage collected, the bounds check is skipped and every event goes
      // through the gesture logic.
      if (targetView.get() != null) {
        boolean withinBounds = false;
        View targetView = this.targetView.get();
        if (targetView != null) {
          try {
            if (targetView instanceof WebView) {
              // web views get every event forwarded without a bounds check
              withinBounds = true;
            } else {
              Rect outRect = new Rect();
              targetView.getGlobalVisibleRect(outRect);
              withinBounds = outRect.contains((int) event.getRawX(), (int) event.getRawY());
            }
          } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
          }
        }
        // Outside the target a copy is forwarded at once, and moved is reset so a later up inside
        // the view only counts as a swipe if it moves inside again.
        if (!withinBounds) {
          moved = false;
          if (listener.get() != null) {
            listener.get().onTouchForwarded(MotionEvent.obtain(event));
          }
          return;
        }
      }

      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // A copy is kept because the framework may reuse the passed event after this call
          // returns.
          downEvent = MotionEvent.obtain(event);
          moved = false;
          break;

        case MotionEvent.ACTION_MOVE:
          moved = true;
          break;

        case MotionEvent.ACTION_UP:

          // A plain tap (down then up with no move) inside the bounds is never forwarded.
          if (moved && downEvent != null) {
            /* calc speed in px/ms */
            float px_speed_horizontal = Math.abs(downEvent.getRawX() - event.getRawX())
                    / (event.getEventTime() - downEvent.getEventTime());
            float px_speed_vertical = Math.abs(downEvent.getRawY() - event.getRawY())
                    / (event.getEventTime() - downEvent.getEventTime());

            int distX = WindowViewUtils.pxToDp((int) Math.abs(downEvent.getRawX() - event.getRawX()));
            int distY = WindowViewUtils.pxToDp((int) Math.abs(downEvent.getRawY() - event.getRawY()));

            // At sensitivity 50, a 200 px swipe in 40 ms runs at 5 px/ms, above 4.25, so it passes
            // whatever its distance.
            if (px_speed_horizontal > threshold || distX > slopPx || px_speed_vertical > threshold || distY > slopPx) {
              if (listener.get() != null) {
                boolean propagate = false;
                switch (direction) {
                  case "left":
                    // Left needs the finger to end further left and the horizontal dp distance to
                    // be larger than the vertical one; the other sides mirror this.
                    propagate = downEvent.getRawX() > event.getRawX() && distX > distY;
                    break;
                  case "right":
                    propagate = downEvent.getRawX() < event.getRawX() && distX > distY;
                    break;
                  case "top":
                    propagate = downEvent.getRawY() > event.getRawY() && distX < distY;
                    break;
                  case "bottom":
                    propagate = downEvent.getRawY() < event.getRawY() && distX < distY;
                    break;
                  case "any_side":
                    propagate = true;
                    break;
                }

                if (propagate) {
                  // Only a copy of the up event is forwarded, never the down or move events.
                  listener.get().onTouchForwarded(MotionEvent.obtain(event));
                }
              }
            }
          }
          // Reset after every up, forwarded or not, so the next gesture starts fresh.
          moved = false;
          break;
      }
    } catch (Exception e) {
      SynoTorLog.error(e.getMessage());
    }
  }

  public interface TouchForwarder {
    void onTouchForwarded(MotionEvent event);
  }
}
