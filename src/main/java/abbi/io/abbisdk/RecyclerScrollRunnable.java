/*
 * A Runnable that smooth-scrolls a RecyclerView to a position. When the list has a
 * CoordinatorLayout behavior, it first collapses an AppBarLayout that is a sibling in the same
 * CoordinatorLayout.
 */
package abbi.io.abbisdk;

import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

public class RecyclerScrollRunnable implements Runnable {
    public final RecyclerView recyclerView;
    public final int targetPosition;

    public RecyclerScrollRunnable(RecyclerView recyclerView, int targetPosition) {
        this.recyclerView = recyclerView;
        this.targetPosition = targetPosition;
    }
    @Override
    public void run() {
        try {
            try {
                // The collapse is posted to the main looper rather than run here. Any failure in
                // this lookup is logged, and the scroll still happens.
                if (recyclerView.getLayoutParams() instanceof CoordinatorLayout.LayoutParams && ((CoordinatorLayout.LayoutParams)recyclerView.getLayoutParams()).getBehavior() != null) {
                    if (recyclerView.getParent() instanceof CoordinatorLayout) {
                        Object o = ViewHelper.findAppBarLayout((ViewGroup) recyclerView.getParent());
                        if (o instanceof AppBarLayout) {
                            ViewHelper.collapseAppBar(o);
                        }
                    }
                }
            }
            catch(Exception e) {
                SynoTorLog.errorStage(1,"failed to scroll recycler view "+ e.getMessage());
            }
            // Errors from the scroll itself are caught as Throwable and logged, so none escape
            // run.
            recyclerView.smoothScrollToPosition(targetPosition);
        }
        catch(Throwable ex) {
            SynoTorLog.errorStage(1, ex.getMessage());
        }
    }
}
