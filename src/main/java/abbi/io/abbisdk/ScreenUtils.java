package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;

/**
 * Screen helpers for capture: element screenshots and the action-bar check used to offset
 * overlays.
 */
public class ScreenUtils {

    /**
     * JPEG bytes of the current activity's window cut to frame (screen coordinates), or of the
     * whole window when frame is null, empty or off screen. Null without an activity or on
     * failure. Draws views, so it must run on the main thread.
     */
    public static byte[] takeScreenshot(RectF frame) {
        try {
            Activity activity = AppInspector.getInstance().findCurrentActivity();
            if (activity == null) {
                return null;
            }
            View root = activity.getWindow().getDecorView().getRootView();
            if (root.getWidth() <= 0 || root.getHeight() <= 0) {
                return null;
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));

            int[] origin = new int[2];
            root.getLocationOnScreen(origin);
            Rect area = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            if (frame != null && !frame.isEmpty()) {
                Rect crop = new Rect();
                new RectF(frame.left - origin[0], frame.top - origin[1], frame.right - origin[0], frame.bottom - origin[1]).round(crop);
                if (crop.intersect(area)) {
                    area = crop;
                }
            }
            Bitmap shot = Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height());
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            shot.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            return stream.toByteArray();
        } catch (Throwable t) {
            SynoTorLog.error("failed to take a screenshot " + t.getMessage());
            return null;
        }
    }

    /**
     * True when the activity shows an action bar (support or platform).
     */
    public static boolean isActionBarActivity(Activity activity) {
        try {
            if (activity instanceof AppCompatActivity) {
                return ((AppCompatActivity) activity).getSupportActionBar() != null;
            }
            return activity != null && activity.getActionBar() != null;
        } catch (Throwable t) {
            SynoTorLog.error(t.toString());
            return false;
        }
    }
}
