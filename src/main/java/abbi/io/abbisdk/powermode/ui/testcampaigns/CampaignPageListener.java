/*
 * Page-change listener for the captured-items pager. On each selection it points the activity's
 * search view at the fragment on the chosen page, so typed queries go to the visible list. Scroll
 * callbacks do nothing.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import abbi.io.abbisdk.ElementsScreensPagerAdapter;
import abbi.io.abbisdk.OptionListFragment;
import abbi.io.abbisdk.PromotionListFragment;

import androidx.viewpager.widget.ViewPager;

public class CampaignPageListener implements ViewPager.OnPageChangeListener {
    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int position) {
        if (activity.searchView != null) {
            // Page 0 is treated as an OptionListFragment and any other index as a
            // PromotionListFragment; either one becomes the query listener.
            activity.searchView.setOnQueryTextListener(position == 0 ? ((OptionListFragment) adapter.instantiateItem(activity.pager, position))
                    : (PromotionListFragment) adapter.instantiateItem(activity.pager, position));
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    public final ElementsScreensPagerAdapter adapter;
    public final WMPromotionsActivity activity;

    public CampaignPageListener(WMPromotionsActivity activity, ElementsScreensPagerAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }
}
