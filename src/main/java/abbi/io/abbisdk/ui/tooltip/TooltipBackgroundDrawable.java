/*
 * Draws a tooltip background: a rounded rectangle, optionally with a triangular arrow toward an
 * anchor point, filled with a paint that carries the builder's shadow. onBoundsChange rebuilds the
 * path through updatePath, so inset, arrowSize, anchor and arrow must be set before the bounds
 * change for the shape to use them. Without a shadow in the builder the paint is null and nothing
 * is drawn. getOutline gives the view system a matching rounded outline.
 */
package abbi.io.abbisdk.ui.tooltip;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class TooltipBackgroundDrawable extends Drawable {

    public final float radius;
    public final float scale;
    public Point anchor;
    public final Point arrowPoint = new Point();
    /**
     * With a non-null anchor, selects which edge gets the arrow; with either one null, updatePath
     * draws a plain rounded rectangle.
     */
    public Tooltip.ArrowDirection arrow;
    public final Paint paint;
    public final Path path;
    public final Rect bounds = new Rect();
    public final RectF rectF;
    /**
     * Space between the drawable bounds and the body, which leaves room for the arrow tip to reach
     * the outer bounds.
     */
    public int inset = 0;
    public int arrowSize = 0;

    public TooltipBackgroundDrawable(Tooltip.TooltipBuilder builder) {
        radius = builder.cornerRadius;
        scale = 1.4f;
        rectF = new RectF();

        // The paint and its shadow layer exist only when the builder has a shadow; every paint use
        // below checks for null.
        if (builder.shadow != null) {
            paint = new Paint();

            if (builder.shadow.getColor() != null) {
                paint.setColor(builder.shadow.getColor());
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setShadowLayer(builder.shadow.getRadius(), builder.shadow.getDx(), builder.shadow.getDy(), builder.shadow.getColor());
        } else {
            paint = null;
        }
        path = new Path();
    }

    @Override
    public void draw(Canvas canvas) {
        if (paint != null) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void setAlpha(int i) {
        if (paint != null) {
            paint.setAlpha(i);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, since the rounded corners and shadow leave pixels
        // uncovered.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getAlpha() {
        // Without a paint this returns 1, so getOutline treats the drawable as translucent.
        return paint != null ? paint.getAlpha() : 1;
    }

    @Override
    public void onBoundsChange(Rect bounds) {

        super.onBoundsChange(bounds);
        updatePath(bounds);
    }

    /**
     * Rebuilds the path for the given bounds, inset on all sides. The arrow point's coordinates
     * are offset by left or top when drawn, and its base is moved so it stays clear of the rounded
     * corners. Example: left 10, right 190, radius 8, arrowSize 6, anchor.x 175 on a top or bottom
     * arrow gives 175 + 10 + 6 = 191 > maxRight 182, so arrowPoint.x becomes 182 − 6 − 10 = 166
     * and the base spans 170 to 182.
     */
    public final void updatePath(Rect bounds) {

        final int left = bounds.left + inset;
        final int top = bounds.top + inset;
        final int right = bounds.right - inset;
        final int bottom = bounds.bottom - inset;

        boolean updateArrowPoint = true;

        float maxLeft = left + radius;
        float maxTop = top + radius;
        float maxRight = right - radius;
        float maxBottom = bottom - radius;

        if (anchor != null && arrow != null) {
            arrowPoint.set(anchor.x, anchor.y);

            if (arrow == Tooltip.ArrowDirection.LEFT || arrow == Tooltip.ArrowDirection.RIGHT) {
                // An anchor outside the vertical range of the body gets no arrow, leaving a plain
                // rounded outline.
                updateArrowPoint = anchor.y < top || anchor.y > bottom ? false : true;

                // check if the arrow is over 2 corners already, we update the the position of the arrow
                if (updateArrowPoint) {
                    if (anchor.y + top + arrowSize > maxBottom) {
                        arrowPoint.y = (int) (maxBottom - arrowSize - top);
                    } else if (anchor.y + top - arrowSize < maxTop) {
                        arrowPoint.y = (int) (maxTop + arrowSize - top);
                    }
                }
            } else { // following checks for top and bottom
                // Likewise an anchor outside the horizontal range of the body gets no arrow.
                updateArrowPoint = anchor.x < left || anchor.x > right ? false : true;

                // check if the arrow is over 2 corners already, we have to update the the position of the arrow
                if (updateArrowPoint) {
                    if (anchor.x + left + arrowSize > maxRight) {
                        arrowPoint.x = (int) (maxRight - arrowSize - left);
                    } else if (anchor.x + left - arrowSize < maxLeft) {
                        arrowPoint.x = (int) (maxLeft + arrowSize - left);
                    }
                }
            }

            // keep the arrow point inside the content bounds
            if (arrowPoint.y < top) {
                arrowPoint.y = top;
            } else if (arrowPoint.y > bottom) {
                arrowPoint.y = bottom;
            }

            if (arrowPoint.x < left) {
                arrowPoint.x = left;
            }

            if (arrowPoint.x > right) {
                arrowPoint.x = right;
            }

            // The outline is traced clockwise from the top-left corner, with arrow segments placed
            // along the edges they belong to.
            path.reset();

            // Top left corner
            path.moveTo(left + radius, top);

            // Top arrow
            if (updateArrowPoint && arrow == Tooltip.ArrowDirection.BOTTOM) {
                // update the path
                path.lineTo(left + arrowPoint.x - arrowSize, top);
                // BOTTOM puts the tip on the top edge, reaching the uninset bounds.top.
                path.lineTo(left + arrowPoint.x, bounds.top);
                path.lineTo(left + arrowPoint.x + arrowSize, top);
            }

            // Top edge
            path.lineTo(right - radius, top);

            // Top right corner
            path.quadTo(right, top, right, top + radius);

            // Arrow on the right side
            if (updateArrowPoint && arrow == Tooltip.ArrowDirection.LEFT) {
                path.lineTo(right, top + arrowPoint.y - arrowSize);
                // LEFT puts the tip on the right edge, at bounds.right.
                path.lineTo(bounds.right, top + arrowPoint.y);
                path.lineTo(right, top + arrowPoint.y + arrowSize);
            }

            // Right edge
            path.lineTo(right, bottom - radius);

            // Bottom right corner
            path.quadTo(right, bottom, right - radius, bottom);

            // Bottom arrow
            if (updateArrowPoint && arrow == Tooltip.ArrowDirection.TOP) {
                path.lineTo(left + arrowPoint.x + arrowSize, bottom);
                // TOP puts the tip on the bottom edge, at bounds.bottom.
                path.lineTo(left + arrowPoint.x, bounds.bottom);
                path.lineTo(left + arrowPoint.x - arrowSize, bottom);
            }

            // Bottom edge
            path.lineTo(left + radius, bottom);

            // Bottom corner
            path.quadTo(left, bottom, left, bottom - radius);

            // Arrow on the left side
            if (updateArrowPoint && arrow == Tooltip.ArrowDirection.RIGHT) {
                path.lineTo(left, top + arrowPoint.y + arrowSize);
                // RIGHT puts the tip on the left edge, at bounds.left.
                path.lineTo(bounds.left, top + arrowPoint.y);
                path.lineTo(left, top + arrowPoint.y - arrowSize);
            }

            // Left edge
            path.lineTo(left, top + radius);

            // Top left corner
            path.quadTo(left, top, left + radius, top);
        } else {
            // Without an anchor or arrow, the body is a rounded rectangle using the same radius.
            rectF.set(left, top, right, bottom);
            path.reset();
            path.addRoundRect(rectF, radius, radius, Path.Direction.CW);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void getOutline(Outline outline) {
        // Reuses the bounds field instead of allocating a Rect each time.
        copyBounds(bounds);
        bounds.inset(inset, inset);

        // The outline covers only the inset body; the arrow is not part of it.
        outline.setRoundRect(bounds, radius);

        // With alpha below 255, or no paint (alpha 1), the outline's alpha is set to 0, so it
        // casts no elevation shadow.
        if (getAlpha() < 255) {
            outline.setAlpha(0);
        }
    }
}
