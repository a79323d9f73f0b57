/*
 * Supplies a two-page pager: the first tab shows an OptionListFragment, the second a
 * PromotionListFragment, and each is told its state through its arguments.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class ElementsScreensPagerAdapter extends FragmentPagerAdapter {


    public String tabTitles[] = new String[]{"ELEMENTS", "SCREENS"};
    public boolean allowToEdit;

    public ElementsScreensPagerAdapter(FragmentManager fm, boolean allowToEdit) {
        super(fm);
        this.allowToEdit = allowToEdit;
    }

    @Override
    public int getCount() {
        // The count follows the titles array, so pages and titles stay in step.
        return tabTitles.length;

    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        Fragment fragment;
        // Position 0 gets state 6; every other position gets the promotion list with state 7 and
        // the edit flag given to the constructor.
        switch (position) {
            case 0:
                fragment = new OptionListFragment();
                args.putInt("state", 6);
                break;
            default:
                fragment = new PromotionListFragment();
                args.putBoolean("isAllowToEdit", allowToEdit);
                args.putInt("state", 7);
                break;

        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions outside 0 and 1 throw ArrayIndexOutOfBoundsException.
        return tabTitles[position];
    }
}
