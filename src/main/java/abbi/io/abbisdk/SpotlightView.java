/*
 * Draws a dimmed full-screen cover with a clear hole over a target rectangle. The constructor
 * sizes an off-screen bitmap to the screen and picks a rounded-rectangle or oval hole from the
 * target's size and shape. It also derives the padding, glow radius and cover opacity. Each
 * onDraw, when animated, clears the bitmap, fills it with the cover color at alpha
 * animationProgress, cuts the hole with a CLEAR-mode paint and copies the bitmap to the view's
 * canvas. SpotlightAnimatorListener drives animationProgress.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public class SpotlightView extends View {
    public Rect targetRect;

    public Bitmap bitmap;
    public Canvas bitmapCanvas;
    public Paint paint;

    public int screenWidth, screenHeight;
    public int targetWidth, targetHeight;

    public boolean roundedMode;

    public float backCoverAlpha;
    public String backCoverAlphaText;
    public String backCoverColorHex;

    public int padding;
    public int glowRadius;

    public float animationProgress;
    public boolean animated;

    public int defaultPadding = WindowViewUtils.dpToPx(8);

    public Integer customRadiusX = null;
    public Integer customRadiusY = null;

    public SpotlightView(Context context, Rect targetRect, int screenWidth, int screenHeight, PromotionConfig config, boolean animated) {
        super(context);
        animationProgress = 0;

        this.animated = animated;

        paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        // CLEAR mode makes every shape drawn with this paint erase pixels to transparent, which
        // cuts the hole; the paint color has no effect.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // The screenWidth and screenHeight parameters are overwritten by the size from
        // WindowViewUtils.
        Point displaySize = WindowViewUtils.getScreenSize();
        this.screenWidth = displaySize.x;
        this.screenHeight = displaySize.y;

        this.targetRect = (Rect)targetRect;

        // bitmap the dimmed cover with the cut-out is drawn into
        bitmap = Bitmap.createBitmap(this.screenWidth, this.screenHeight, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);

        targetWidth = targetRect.right - targetRect.left;
        targetHeight = targetRect.bottom - targetRect.top;

        int width = this.screenWidth;
        int height = this.screenHeight;

        int targetAverageDimension = (targetWidth + targetHeight) / 2;
        // Divides before multiplying: a 1080 px short side gives 1080/10*4 = 432 px.
        int maxDimension = Math.min(height, width) / 10 * 4;

        boolean isDimensionsOK = true;

        // Large targets always use a padded rounded rectangle
        if (targetAverageDimension <= maxDimension) {
            // A target under 40 dp on average, or one whose sides are within 20 percent of each
            // other, gets the oval; this check runs only for targets not larger than maxDimension.
            if (targetAverageDimension < WindowViewUtils.dpToPx(40)) {
                // Small targets use a circle/oval instead of a padded rounded rectangle.
                isDimensionsOK = false;
            } else if (((double)targetWidth) * 1.2 > targetHeight && ((double)targetHeight) > ((double)targetWidth) * 0.8) {
                // Nearly square targets use a circle/oval instead of a padded rectangle
                isDimensionsOK = false;
            } else if ((((double)targetHeight) * 1.2 > targetWidth && ((double)targetWidth) > ((double)targetHeight) * 0.8)) {
                // Nearly square targets use a circle/oval instead of a padded rectangle
                isDimensionsOK = false;
            }
        }

        // Example: a 200x400 px target fails both squareness tests and keeps the rounded
        // rectangle, while 200x220 gets the oval.
        roundedMode = isDimensionsOK;
        // Padding is one twentieth of the smaller side but at least 8 dp; for example, a 100 px
        // side gives 5, which is raised to the 8 dp value.
        int dimension = Math.min(targetWidth, targetHeight) / 20;

        if (dimension < defaultPadding) {
            dimension = defaultPadding;
        }

        padding = dimension;

        RectF buttonRect = new RectF(this.targetRect.left, this.targetRect.top, this.targetRect.right, this.targetRect.bottom);
        double maxOutOfArea = (double) Math.max(((int)buttonRect.width() / 2), ((int)buttonRect.height() / 2));
        // Equals half the larger side times sqrt(2); for example, a 200x100 target gives 100 *
        // 1.414, truncated to 141.
        glowRadius = (int)(2 * maxOutOfArea * (Math.sqrt(2.0) / 2.0));

        // Init background color opacity
        if (config != null) {
            backCoverAlphaText = config.backcoverOpacity;
        }
        if (backCoverAlphaText != null) {
            // A non-numeric opacity throws NumberFormatException out of the constructor; with no
            // config or no opacity the value is 0.2.
            backCoverAlpha  = Float.parseFloat(backCoverAlphaText);
        } else {
            backCoverAlpha = 0.2f;
        }

    }

    /**
     * Applies backCoverAlpha to backCoverColorHex, and returns the theme overlay when no hex is
     * set or it fails to parse.
     */
    public int getBackCoverColor() {
        if (backCoverColorHex != null) {
            try {
                int black = Color.parseColor(backCoverColorHex);

                float opacity = backCoverAlpha;

                return WindowViewUtils.withAlpha(black, opacity);
            } catch (Exception e) {
                return ThemeConstants.colorOverlay;
            }
        } else {
            return ThemeConstants.colorOverlay;
        }

    }

    public Rect getRect() {
        return targetRect;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn unless animated; super.onDraw draws only the view background.
        if (!animated) {
            return;
        }

        // Erases the previous frame before the cover is refilled.
        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        int dimColor;
        if (backCoverColorHex != null) {
            try {
                int black = Color.parseColor(backCoverColorHex);

                // Opacity follows animationProgress here, not backCoverAlpha, so the cover fades
                // in as the animator advances.
                float opacity = animationProgress;

                dimColor = WindowViewUtils.withAlpha(black, opacity);
            } catch (Exception e) {
                dimColor = ThemeConstants.colorOverlay;
            }
        } else {
            dimColor = ThemeConstants.colorOverlay;
        }
        bitmapCanvas.drawColor(dimColor);

        if (roundedMode) {
            int radiusX = customRadiusX != null ? customRadiusX : padding;
            int radiusY = customRadiusY != null ? customRadiusY : padding;

            // The radius margin is added on an axis only when the widened hole stays on screen at
            // both ends; otherwise the hole keeps the target's edge and size on that axis, so a
            // target at left 10 with radius 16 starts at 10.
            boolean shouldAddLeft = this.targetRect.left - radiusX > 0 && this.targetRect.left + radiusX + this.targetWidth < screenWidth;
            boolean shouldAddTop = this.targetRect.top - radiusY > 0 && this.targetRect.top + radiusY + this.targetHeight < screenHeight;

            int left = shouldAddLeft ? this.targetRect.left - radiusX : this.targetRect.left;
            int top = shouldAddTop ? this.targetRect.top - radiusY : this.targetRect.top;

            if (left < 0) left = 0;
            if (top < 0) top = 0;

            int right = shouldAddLeft ? this.targetRect.left + this.targetWidth + radiusX : left + this.targetWidth;
            int bottom = shouldAddTop ? this.targetRect.top + this.targetHeight + radiusY : top + this.targetHeight;

            RectF roundRect = new RectF(left, top, right, bottom);
            bitmapCanvas.drawRoundRect(roundRect, radiusX, radiusY, paint);
            SynoTorLog.debug("Spotlight: Left: " + left + "; Top: " + top + "; Right: " + right + "; Bottom: " + bottom);
        } else {
            int cx = this.targetRect.centerX();
            int cy = this.targetRect.centerY();

            // Unless custom radii are set, each half-axis of the oval is glowRadius plus half the
            // padding.
            int cRadiusX = glowRadius + (customRadiusX != null ? customRadiusX : padding / 2);
            int cRadiusY = glowRadius + (customRadiusY != null ? customRadiusY : padding / 2);

            RectF ovalRect = new RectF(cx - cRadiusX, cy - cRadiusY, cx + cRadiusX, cy + cRadiusY);

            bitmapCanvas.drawOval(ovalRect, paint);
        }

        // A null paint copies the bitmap unchanged at the view's origin.
        if (canvas != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }
}
