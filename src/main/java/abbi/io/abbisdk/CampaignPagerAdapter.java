/*
 * Supplies a fixed two-page pager whose first page is a CampaignListFragment and whose second is a
 * PowerModeListFragment, each given a different "state" argument. Each fragment gets a
 * TitleCountListener that rewrites its page's entry in pageTitles with the reported count and
 * calls notifyDataSetChanged, so the tab titles refresh.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class CampaignPagerAdapter extends FragmentPagerAdapter {
    /**
     * These titles are changed at runtime by the listeners. Indices match getItem positions: 0 for
     * campaigns, 1 for tracked events.
     */
    public String pageTitles[] = new String[]{"CAMPAIGNS", "TRACKED EVENTS"};

    public interface TitleCountListener {
        void onCountChanged(int count);
    }

    public CampaignPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    @Override
    public int getCount() {
        // Must stay equal to the length of pageTitles, or getPageTitle would index past the array.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles[position];
    }

    @Override
    public Fragment getItem(int pos) {
        Fragment fragment;
        Bundle bundle = new Bundle();
        // Any position other than 0 produces the tracked-events page.
        if (pos == 0) {
            fragment = new CampaignListFragment();
            ((CampaignListFragment) fragment).selectionCountListener = new TitleCountListener() {
                @Override
                public void onCountChanged(int count) {
                    // A count of 3 gives "CAMPAIGNS (3)", and a count of 0 restores the plain
                    // title.
                    if (count != 0)
                        pageTitles[0] = "CAMPAIGNS (" + count + ")";
                    else
                        pageTitles[0] = "CAMPAIGNS";
                    notifyDataSetChanged();
                }
            };
            // The page is told apart through its arguments: 2 for this page, 4 for the other.
            bundle.putInt("state", 2);
        } else {
            fragment = new PowerModeListFragment();
            ((PowerModeListFragment) fragment).onSelectionChangedListener = new TitleCountListener() {
                @Override
                public void onCountChanged(int count) {
                    if (count != 0)
                        pageTitles[1] = "TRACKED EVENTS (" + count + ")";
                    else
                        pageTitles[1] = "TRACKED EVENTS";
                    notifyDataSetChanged();
                }
            };
            bundle.putInt("state", 4);
        }
        fragment.setArguments(bundle);
        return fragment;
    }
}
