/*
 * Static view helpers: the highest child elevation, a context with the AppCompat DayNight theme, a
 * view's visible rectangles and window location, and a fixed color matrix. The rectangle helpers
 * log errors and return whatever the Rect held at that point, never throwing.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.view.ViewCompat;

import fr.minetor.pro.R;

import java.lang.ref.WeakReference;

public class ViewHelper2 {

    //1. maxChildElevation
    public static float maxChildElevation(ViewGroup parent) {
        // Starts at 0, so an empty group or children with only negative elevations give 0.
        float maxElevation = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (ViewCompat.getElevation(child) > maxElevation) {
                maxElevation = ViewCompat.getElevation(child);
            }
        }
        return maxElevation;
    }

    //2. themedContext
    public static Context themedContext(Context context) {
        // The new theme starts empty, so only the DayNight style applies, not the context's
        // existing theme; the wrapper then uses this theme for lookups.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(R.style.Theme_AppCompat_DayNight, true);
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, theme);
        return themedContext;
    }

    //3. visibleRect
    public static Rect visibleRect(View view) {
        Rect rect = new Rect();

        try {
            // The boolean result is ignored, so callers get the rect whether or not the view is
            // actually visible.
            view.getGlobalVisibleRect(rect);
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }

        return rect;
    }

    //4. Location data
    public static int[] locationOrZero(WeakReference<? extends View> viewRef) {
        // A missing or cleared reference gives (0, 0) instead of null, so callers can always index
        // both entries.
        if (viewRef == null || viewRef.get() == null) {
            return new int[]{ 0, 0 };
        }
        return windowLocation(viewRef.get());
    }

    public static int[] windowLocation(View view) {
        int[] location = new int[2];
        // The location is relative to the window the view is attached to, not to the screen.
        view.getLocationInWindow(location);
        return location;
    }

    public static Rect displayFrame(View view) {
        Rect rect = new Rect();

        try {
            view.getWindowVisibleDisplayFrame(rect);

            // clamp the frame to the screen bounds
            Point res = WindowViewUtils.getScreenRealSize();
            // A negative top is replaced by the status bar height rather than 0, so the frame
            // begins below the status bar. The right and bottom edges are capped at the real
            // screen size; for example, a right edge of 1200 on a 1080-wide screen becomes 1080.
            if (rect.left < 0) {
                rect.left = 0;
            }
            if (rect.top < 0) {
                rect.top = WindowViewUtils.getStatusBarHeight(view.getContext());
            }
            if (rect.right > res.x) {
                rect.right = res.x;
            }
            if (rect.bottom > res.y) {
                rect.bottom = res.y;
            }
        }
        catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }

        return rect;
    }

    /**
     * Read as a row-major 4x5 matrix applied to (r, g, b, a, 1), each of the first three rows
     * gives 255 minus its own component and the last row keeps the fourth; for example, 200
     * becomes 55.
     */
    public static final float[] INVERT_MATRIX = new float[] {
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0
    };

}
