/*
 * An image view that follows the finger while dragged and reports the position of its center. Each
 * down and move reports the center as not final, and a release reports it once as final. The
 * report goes to probeAt on the listener, which is cast to PreciseCaptureView, so the listener
 * passed in must be that type.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;

public class DraggableBubbleView extends AppCompatImageView implements View.OnTouchListener {

    /**
     * The raw screen coordinates at touch-down and the view's position at that moment are the
     * fixed reference for every move.
     */
    public float downRawX, downRawY;
    public int startX, startY;
    public TapListener listener;

    public interface TapListener {
    }

    public DraggableBubbleView(Context context, TapListener listener) {
        super(context, null, 0);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(lp);

		ViewCompat.setElevation(this, 4);

		ImageCache.getInstance().loadImage(BubbleAssetKeys.captureRegionMarkerPath, new BitmapTarget(this));

        setOnTouchListener(this);

        this.listener = listener;
    }


    // Drags the bubble and reports its center; the report on release is marked as final
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = e.getRawX();
                downRawY = e.getRawY();
                startX = (int) v.getX();
                startY = (int) v.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // The new position is the start position plus the finger's travel. For example, a
                // down at raw 100 with start x 40, then a move to raw 130, gives x = 70.
                v.setX((int) (e.getRawX() - downRawX + startX));
                v.setY((int) (e.getRawY() - downRawY + startY));
                break;

            case MotionEvent.ACTION_UP:
                // The center is the left edge plus half the width, so x 70 with width 60 gives
                // 100.
                int x = (int) v.getX() + v.getWidth() / 2;
                int y = (int) v.getY() + v.getHeight() / 2;
                ((PreciseCaptureView) listener).probeAt(x, y, true);

                return true;

            default:
                // Other actions, such as a cancel, are consumed without reporting anything.
                return true;
        }

        // Only down and move reach this point, so each of them reports the current center with
        // final set to false.
        int x = (int) v.getX() + v.getWidth() / 2;
        int y = (int) v.getY() + v.getHeight() / 2;
        ((PreciseCaptureView) listener).probeAt(x, y, false);

        return true;
    }
}
