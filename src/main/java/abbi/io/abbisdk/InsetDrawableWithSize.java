/*
 * An inset drawable whose reported size is fixed rather than taken from the wrapped image: its
 * height is the given value and its width adds the start and end extras to it.
 */
package abbi.io.abbisdk;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

public class InsetDrawableWithSize extends InsetDrawable {

    public final int height;
    public final int extraStart;
    public final int extraEnd;

    public InsetDrawableWithSize(Drawable drawable, int insetLeft, int insetTop, int insetRight, int insetBottom, int height, int extraStart, int extraEnd) {
        super(drawable, insetLeft, insetTop, insetRight, insetBottom);
        this.height = height;
        this.extraStart = extraStart;
        this.extraEnd = extraEnd;
    }

    @Override
    public int getIntrinsicHeight(){

        return height;
    }

    @Override
    public int getIntrinsicWidth(){

        // CtaButton passes the same values as the left and right insets, so the box left for the
        // image stays height wide.
        return height + extraStart + extraEnd;
    }

}
