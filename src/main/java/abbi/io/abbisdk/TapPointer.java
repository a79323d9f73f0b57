package abbi.io.abbisdk;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * Plays the tap of an automated walkthrough step: a touch down and up at a point of a root view.
 */
public final class TapPointer {

    private TapPointer() {
    }

    /** Taps root at (x, y), given in root's own coordinates. */
    public static void moveTo(View root, float x, float y) {
        if (root == null) return;
        long downTime = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        try {
            root.dispatchTouchEvent(down);
            root.dispatchTouchEvent(up);
        } catch (Exception e) {
            SynoTorLog.error("failed to tap " + e.getMessage());
        } finally {
            down.recycle();
            up.recycle();
        }
    }
}
