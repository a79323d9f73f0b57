/*
 * Replays a page selection for the pager's current item, because ViewPager does not report its
 * initial page as selected. This lets the listener wire up the first page; it does nothing without
 * a pager.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import androidx.viewpager.widget.ViewPager;

public class DelayedPageSelect implements Runnable {
    @Override
    public void run() {
        if (activity.pager != null) {
            listener.onPageSelected(activity.pager.getCurrentItem());
        }
    }

    public final WMPromotionsActivity activity;
    public final ViewPager.OnPageChangeListener listener;

    public DelayedPageSelect(WMPromotionsActivity activity, ViewPager.OnPageChangeListener listener) {
        this.activity = activity;
        this.listener = listener;
    }
}
