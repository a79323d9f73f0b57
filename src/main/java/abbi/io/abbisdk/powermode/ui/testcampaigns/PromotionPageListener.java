/*
 * Page-change listener for the simulate pager. On each selection it routes search queries to the
 * fragment on that page and shows the filter menu item only on the campaign page. Page 0 is cast
 * to CampaignListFragment and any other page to PowerModeListFragment.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import abbi.io.abbisdk.CampaignListFragment;
import abbi.io.abbisdk.PowerModeListFragment;

import androidx.viewpager.widget.ViewPager;

public class PromotionPageListener implements ViewPager.OnPageChangeListener {
    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int position) {

        if (position == 0) {
            if (activity.searchView != null && activity.pagerAdapter != null) {
                activity.searchView.setOnQueryTextListener((CampaignListFragment) activity.pagerAdapter.instantiateItem(activity.pager, position));
            }

            // The filter drawer applies to campaigns, so the item is shown on page 0 and hidden on
            // the other page. Returning early is harmless because this is the last step.
            if (activity.filterItem == null) return;
            activity.filterItem.setVisible(true);
        } else {
            if (activity.searchView != null && activity.pagerAdapter != null) {
                activity.searchView.setOnQueryTextListener((PowerModeListFragment) activity.pagerAdapter.instantiateItem(activity.pager, position));
            }

            if (activity.filterItem == null) return;
            activity.filterItem.setVisible(false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    public final WMPromotionsActivity activity;

    public PromotionPageListener(WMPromotionsActivity activity) {
        this.activity = activity;
    }
}
