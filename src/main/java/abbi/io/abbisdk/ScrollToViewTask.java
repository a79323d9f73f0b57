/*
 * Runnable that scrolls a ScrollView or NestedScrollView vertically, or a HorizontalScrollView
 * horizontally, so target ends up centered, using getOffsetInGroup. Other group types are not
 * scrolled.
 */
package abbi.io.abbisdk;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;

public class ScrollToViewTask implements Runnable {
    public final ViewGroup group;
    public final View target;

    public ScrollToViewTask(ViewGroup group, View target) {
        this.group = group;
        this.target = target;
    }

    @Override
    public void run() {
        try {
            // The offset is read when the task runs, after layout changes queued earlier on the
            // main looper.
            Point point = PromotionLoaderUtil.getOffsetInGroup(this.group, this.target);
            if (this.group instanceof ScrollView || this.group instanceof NestedScrollView) {
                this.group.scrollTo(0, point.y);
            } else if (this.group instanceof HorizontalScrollView) {
                this.group.scrollTo(point.x, 0);
            }
        } catch (Exception error) {
            SynoTorLog.errorStage(1, error.getMessage());
        }
    }
}
