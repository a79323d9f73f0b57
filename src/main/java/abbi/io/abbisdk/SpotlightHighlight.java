/*
 * Measures a target view or rectangle in window coordinates and draws a highlight shape around it
 * on a canvas, choosing a rounded rectangle or an oval from the target's size relative to the
 * screen. The Activity and View are held through weak references, so the highlight does not keep
 * them alive. Fields are derived in this order: position and size, screen size, shape, center,
 * corner radius, bounds, and then the glow radius, which reads bounds. draw calls refresh first,
 * so a live view is re-measured on every frame.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class SpotlightHighlight {
    public RectF bounds = new RectF();
    public Point center =  new Point();
    public int glowRadius;
    /**
     * Optional radius overrides; when null, draw uses defaultRadius, halved for ovals.
     */
    public Integer radiusX = null;
    public Integer radiusY = null;
    public int defaultRadius;
    public int screenWidth;
    public int screenHeight;
    public int width;
    public int height;
    public int left;
    public int top;
    public WeakReference<View> viewRef;
    public WeakReference<Activity> activityRef;
    public boolean rounded;
    public int paddingPx;

    public SpotlightHighlight(Activity activity, View view, RectF bounds) {
        activityRef = new WeakReference<>(activity);
        viewRef = new WeakReference<>(view);

        Point topLeft;

        // For action bar activities without a hardware menu key, the status bar offset is removed
        // from the top; all other cases go through toWindowPoint.
        if (ViewHelper3.isActionBarActivity(activity) && !ViewConfiguration.get(activity.getApplicationContext()).hasPermanentMenuKey()) {
            topLeft = new Point((int)bounds.left, (int) bounds.top - WindowViewUtils.getStatusBarTopOffset(activity));
        } else {
            topLeft = WindowViewUtils.toWindowPoint((int)bounds.left, (int) bounds.top);
        }

        left = topLeft.x;
        top = topLeft.y;
        width  = (int) bounds.width();
        height = (int) bounds.height();
        paddingPx = WindowViewUtils.dpToPx(8);
        ViewGroup decorView = (ViewGroup) WindowViewUtils.getDecorRootView(activity);

        if (decorView != null) {
            screenWidth = decorView.getWidth();
            screenHeight = decorView.getHeight();
        } else {
            Point p = WindowViewUtils.getScreenSize();
            screenWidth = p.x;
            screenHeight = p.y;
        }

        rounded = isRoundedShape();

        center = new Point(left + width / 2, top + height / 2);
        defaultRadius = computeCornerRadius();
        // computeBounds must run before computeGlowRadius, because the glow radius reads
        // this.bounds.
        this.bounds = computeBounds();
        glowRadius = computeGlowRadius();
    }

    public SpotlightHighlight(Activity activity, View view) {
        activityRef = new WeakReference<Activity>(activity);
        ViewGroup decorView = (ViewGroup) WindowViewUtils.getDecorRootView(activity);
        if (decorView != null) {
            screenWidth = decorView.getWidth();
            screenHeight = decorView.getHeight();
        } else {
            Point p = WindowViewUtils.getScreenSize();
            screenWidth = p.x;
            screenHeight = p.y;
        }
        viewRef = new WeakReference<View>(view);
        refresh();
    }

    /**
     * On a 1080x1920 screen the threshold is (1080/10)*4 = 432, so a 500x400 target (average 450)
     * is rounded at once. A 300x60 bar averages 180 and is rounded if 180 reaches 40dp; a 200x190
     * target fails the near-square test.
     */
    public final boolean isRoundedShape() {
        int averageDimension = (width + height) / 2;
        int deviceMinimumDimension = (Math.min(screenHeight, screenWidth) / 10) * 4;

        if (averageDimension > deviceMinimumDimension) {
            return true;
        }
        int deviceAllowedMinimum = WindowViewUtils.dpToPx(40);
        boolean overallRatio = averageDimension >= deviceAllowedMinimum;

        // nearly square shapes are drawn as ovals
        if (width * 1.2 > height && (height > 0.8 * width)) {
            overallRatio = false;
        } else if ((height * 1.2) > width && (width > 0.8 * height)) {
            overallRatio = false;
        }

        return overallRatio;
    }

    /**
     * The result is at least the 8dp padding; a larger target uses a twentieth of its shorter
     * side, e.g. 600x400 gives max(20, padding).
     */
    public final int computeCornerRadius() {
        return Math.max(Math.min(width, height) / 20, paddingPx);
    }

    /**
     * Equals sqrt(2) times the larger half-side. For 200x100 bounds the half-sides are 100 and 50,
     * so the result is (int)(0.7071*100*2) = 141.
     */
    public final int computeGlowRadius() {
        int w = (int)bounds.width() / 2;
        int h = (int)bounds.height() / 2;
        int maxDimension = Math.max(w, h);
        return (int) ((Math.sqrt(2) / 2 * maxDimension) * 2);
    }

    public final RectF computeBounds() {
        return new RectF(left, top, left + width, top + height);
    }

    public Activity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    public View getView() {
        return viewRef.get();
    }

    /**
     * All fields are left as they were when the view or activity has been collected or the view is
     * a WebView.
     */
    public void refresh() {
        try {
            if (viewRef.get() == null || viewRef.get() instanceof WebView || activityRef.get() == null)
                return;
            Activity activity = activityRef.get();
            View view = viewRef.get();

            int[] loc = ViewHelper2.windowLocation(view);
            Point topLeft;

            // Without an overlay, action bar activities have the navigation bar height subtracted
            // from x and the status bar offset subtracted from y.
            if (ViewHelper3.isActionBarActivity(activity) && !WindowViewUtils.hasOverlay()) {
                int offsetX = WindowViewUtils.getNavigationBarHeight(view.getContext());
                int offsetY = WindowViewUtils.getStatusBarTopOffset(activity);
                topLeft = new Point(loc[0] - offsetX, loc[1] - offsetY);
            } else {
                topLeft = WindowViewUtils.toWindowPoint(loc[0], loc[1]);
            }

            width = view.getWidth();
            height = view.getHeight();
            left = topLeft.x;
            top = topLeft.y;
            paddingPx = WindowViewUtils.dpToPx(8);
            rounded = isRoundedShape();
            center = new Point(left + width / 2, top + height / 2);
            defaultRadius = computeCornerRadius();
            bounds = computeBounds();
            glowRadius = computeGlowRadius();
        } catch (Exception ex) {
            SynoTorLog.error(ex.getMessage());
        }
    }

    /**
     * A rounded shape grows by the radius on an axis only if the grown rect fits inside the screen
     * on that axis; w and h are right and bottom edges, not sizes. With left 50, width 200, radius
     * 22 and a 1080 screen, 28 > 0 and 272 < 1080, so the rect spans 28 to 272. With left 10 it
     * stays at 10 to 210.
     */
    public void draw(Canvas canvas, Paint paint) {
        refresh();

        if (rounded) {
            int xRadius = radiusX != null ? radiusX : defaultRadius;
            int yRadius = radiusY != null ? radiusY : defaultRadius;

            int l = left - xRadius;
            int t = top - yRadius;

            boolean getRidOfRadiusX = ((left - xRadius) > 0) && ((left + xRadius + width) < screenWidth);
            boolean getRidOfRadiusY = ((top - yRadius) > 0) && ((top + yRadius + height) < screenHeight);

            if (!getRidOfRadiusX) {
                l = left;
            }

            if (!getRidOfRadiusY) {
                t = top;
            }

            int w = getRidOfRadiusX ? (left + width + xRadius) : (l + width);
            int h = getRidOfRadiusY ? (top + height + yRadius) : (t + height);

            l = l < 0 ? 0 : l;
            t = t < 0 ? 0 : t;
            w = w > screenWidth ? screenWidth : w;
            h = h > screenHeight ? screenHeight : h;

            RectF rf = new RectF(l, t, w, h);
            canvas.drawRoundRect(rf, xRadius, yRadius, paint);
        } else {
            int cx = center.x;
            int cy = center.y;
            int rx = radiusX != null ? radiusX : defaultRadius / 2;
            int ry = radiusY != null ? radiusY : defaultRadius / 2;
            rx += glowRadius;
            ry += glowRadius;

            RectF bounds = new RectF(cx - rx, cy - ry, cx + rx, cy + ry);
            canvas.drawOval(bounds, paint);
        }
    }
}
