/*
 * Records whether the current touch gesture has moved farther than the system touch slop since its
 * ACTION_DOWN. The result is kept in the public moved flag, which is set once during ACTION_MOVE
 * and cleared on ACTION_UP.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class TouchSlopTracker {
    public int touchSlop;
    public float downX;
    public float downY;

    public boolean moved = false;

    public void handleTouchEvent(MotionEvent e) {
        // The slop is looked up the first time it is needed. While no activity is found it stays
        // 0, so any movement at all counts as moved.
        if (touchSlop == 0) {
            Activity activity = AppInspector.getInstance().findCurrentActivity();
            if (activity != null) {
                touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
            }
        }

        int action = e.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getRawX();
                downY = e.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // Clearing the flag on ACTION_UP lets the next gesture start unmoved.
                if (moved) {
                    moved = false;
                    return;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!moved) {
                    // Raw screen coordinates are used. With a slop of 24, a drag of 30 pixels on
                    // either axis sets moved.
                    float dx = Math.abs(e.getRawX() - downX);
                    float dy = Math.abs(e.getRawY() - downY);
                    if (dx > touchSlop || dy > touchSlop) {
                        moved = true;
                    }
                }
                break;
        }
    }
}
