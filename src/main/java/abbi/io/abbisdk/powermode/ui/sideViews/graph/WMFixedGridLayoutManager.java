/*
 * Positions come from arithmetic on the item index and two scroll offsets kept here.
 * onLayoutChildren measures all items, takes the first item's size as the cell size, clamps the
 * offsets and then places every view. The scroll methods move the offsets and shift the attached
 * views. The content size methods feed both the clamping and the scroll bars.
 */
package abbi.io.abbisdk.powermode.ui.sideViews.graph;

import abbi.io.abbisdk.WindowViewUtils;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays the step grid out as a fixed grid: item i goes to column i % columns, row i / columns, all
 * cells the size of the first item, 16dp apart (the gap the connector lines are drawn in). The
 * grid scrolls both ways when larger than the recycler. Step grids are small, so every item is
 * laid out.
 */
public class WMFixedGridLayoutManager extends RecyclerView.LayoutManager {
    /**
     * Values below 1 are read as 1 everywhere they are used.
     */
    public int columns = 1;
    public int horizontalGap = WindowViewUtils.dpToPx(16);
    public int verticalGap = WindowViewUtils.dpToPx(16);
    /**
     * Scroll offsets in pixels, kept between 0 and the content size minus the recycler size.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Set from the first item at each layout and 0 before the first one, so until then offsetOf
     * and the content sizes count only padding and gaps.
     */
    public int cellWidth;
    public int cellHeight;

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Every attached view goes to scrap first, so getViewForPosition can hand the same views
        // back for re-adding.
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        if (count == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }
        int cols = Math.max(1, columns);
        for (int i = 0; i < count; i++) {
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            // Only the first item sets the cell size, and every cell step uses it.
            if (i == 0) {
                cellWidth = getDecoratedMeasuredWidth(view);
                cellHeight = getDecoratedMeasuredHeight(view);
            }
        }
        // Clamped after measuring because the content size depends on the new cell size, for
        // example when items shrink and the old offset passes the end.
        scrollX = clamp(scrollX, getContentWidth() - getWidth());
        scrollY = clamp(scrollY, getContentHeight() - getHeight());
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            int position = getPosition(view);
            // With 3 columns, 100×80 cells, 40 px gaps, no padding and no scroll, position 4 lands
            // in column 1, row 1, at left 140 and top 120.
            int left = getPaddingLeft() + (position % cols) * (cellWidth + horizontalGap) - scrollX;
            int top = getPaddingTop() + (position / cols) * (cellHeight + verticalGap) - scrollY;
            layoutDecorated(view, left, top, left + getDecoratedMeasuredWidth(view), top + getDecoratedMeasuredHeight(view));
        }
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // At scrollY 150 with a 200 maximum, dy 100 moves only 50. That 50 is returned, so
        // RecyclerView sees the rest was not consumed.
        int target = clamp(scrollY + dy, getContentHeight() - getHeight());
        int delta = target - scrollY;
        scrollY = target;
        // Views move opposite to the offset: scrolling down by 50 shifts every child up by 50.
        offsetChildrenVertical(-delta);
        return delta;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int target = clamp(scrollX + dx, getContentWidth() - getWidth());
        int delta = target - scrollX;
        scrollX = target;
        offsetChildrenHorizontal(-delta);
        return delta;
    }

    @Override
    public void scrollToPosition(int position) {
        int[] offset = offsetOf(position);
        // Stored unclamped; the requested layout clamps them before placing views.
        scrollX = offset[0];
        scrollY = offset[1];
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        int[] offset = offsetOf(position);
        // Clamped here because smoothScrollBy drives the distance through the scroll methods,
        // starting from the current offsets.
        int targetX = clamp(offset[0], getContentWidth() - getWidth());
        int targetY = clamp(offset[1], getContentHeight() - getHeight());
        recyclerView.smoothScrollBy(targetX - scrollX, targetY - scrollY);
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return scrollY;
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return getContentHeight();
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getHeight();
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return scrollX;
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        return getContentWidth();
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        return getWidth();
    }

    /**
     * Scroll offsets that put the cell of the given position centred in the recycler.
     */
    public final int[] offsetOf(int position) {
        int cols = Math.max(1, columns);
        int left = getPaddingLeft() + (position % cols) * (cellWidth + horizontalGap);
        int top = getPaddingTop() + (position / cols) * (cellHeight + verticalGap);
        // For a cell at left 400, 100 wide, in a 300-wide recycler, the x offset is 400 - 100 =
        // 300. Early cells give negative offsets, which clamping turns into 0.
        return new int[]{left - (getWidth() - cellWidth) / 2, top - (getHeight() - cellHeight) / 2};
    }

    public final int getContentWidth() {
        int cols = Math.max(1, columns);
        // Counts all columns even when there are fewer items: 3 columns of 100 with 40 px gaps and
        // no padding give 380.
        return getPaddingLeft() + cols * cellWidth + (cols - 1) * horizontalGap + getPaddingRight();
    }

    public final int getContentHeight() {
        int cols = Math.max(1, columns);
        // Rows round up: 7 items in 3 columns make 3 rows, 3×80 + 2×40 = 320 tall. With no items
        // there are no rows and no gap.
        int rows = (getItemCount() + cols - 1) / cols;
        return getPaddingTop() + rows * cellHeight + Math.max(0, rows - 1) * verticalGap + getPaddingBottom();
    }

    public static int clamp(int value, int max) {
        // A negative max, when the content is smaller than the recycler, becomes 0, so nothing
        // scrolls: clamp(250, 200) is 200, while clamp(-30, 200) and clamp(50, -100) are 0.
        return Math.max(0, Math.min(value, Math.max(0, max)));
    }
}
