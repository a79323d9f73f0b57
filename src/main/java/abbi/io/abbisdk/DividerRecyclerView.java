/*
 * A vertical RecyclerView that can draw a thin colored line between its rows. The constructor sets
 * a vertical LinearLayoutManager and reflectively turns on a vertical scrollbar. setDivider builds
 * a 2-pixel rectangle drawable from a PromotionStyle and attaches it through
 * DividerItemDecoration. That decoration reserves a gap above every row but the first and paints
 * the line into that gap.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;

public class DividerRecyclerView extends RecyclerView {

    public DividerRecyclerView(Context context) {
        super(context);
        // Orientation 1 is LinearLayoutManager.VERTICAL and reverse layout is off, so rows stack
        // top to bottom.
        this.setLayoutManager(new LinearLayoutManager(context, 1, false));

        // scrollbars are only set up from XML attributes, so initialize them reflectively
        try {
            TypedArray a = context.getTheme().obtainStyledAttributes(new int[0]);
            try {
                // If the lookup or the call throws, the Throwable is caught and logged, and the
                // list still works without the scrollbar.
                Method m = View.class.getDeclaredMethod("initializeScrollbars", TypedArray.class);
                m.invoke(this, a);
                this.setVerticalScrollBarEnabled(true);
            } finally {
                a.recycle();
            }
        } catch (Throwable ignored) {
            SynoTorLog.error(ignored.getMessage());
        }
    }

    /**
     * A decoration is added only when show is true. A color string that Color.parseColor rejects
     * throws, is logged, and leaves no divider. Each call with show true adds one more decoration,
     * and the row offsets of all decorations add up.
     */
    public void setDivider(PromotionStyle divider) {
        try {
            if (divider.show) {
                ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
                shapeDrawable.setIntrinsicHeight(2);
                shapeDrawable.getPaint().setColor(Color.parseColor(divider.color));
                this.addItemDecoration(new DividerRecyclerView.DividerItemDecoration(shapeDrawable));
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    public static class DividerItemDecoration extends RecyclerView.ItemDecoration {
        public Drawable divider;

        public DividerItemDecoration(Drawable divider) {
            this.divider = divider;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
            outRect.set(0, 0, 0, 0);
            // The first adapter item gets no top gap, and every later item gets a gap as tall as
            // the divider: 2 pixels for the drawable built in setDivider.
            if (parent.getChildAdapterPosition(view) == 0) {
                return;
            }
            outRect.top = this.divider.getIntrinsicHeight();
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // The line spans the width inside the list's left and right padding.
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            // The loop stops one short of the child count, so no line is drawn under the last
            // visible child. For a child whose bottom is 100 with no bottom margin and a 2-pixel
            // divider, the bounds run from top 100 to bottom 102, filling the gap that
            // getItemOffsets reserved above the next row.
            for (int i = 0; i < childCount - 1; ++i) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + this.divider.getIntrinsicHeight();
                this.divider.setBounds(left, top, right, bottom);
                this.divider.draw(c);
            }
        }
    }
}
