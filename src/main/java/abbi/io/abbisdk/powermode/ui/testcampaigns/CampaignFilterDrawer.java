/*
 * Builds a right-side filter drawer around a campaign list and turns the user's selections into a
 * list of filter names. The constructor wraps the given content layout in a DrawerLayout and fills
 * a ListView with rows: a clear button, section titles, per-type and per-status counts from the
 * promotion repository, and any custom labels. Tapping a row toggles its name in selectedLabels,
 * which is shared with the adapter. When the drawer closes, the close handler updates the
 * activity's filter icon and passes selectedLabels to the campaign list fragment's
 * filterPromotions.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import abbi.io.abbisdk.FilterAdapter;
import abbi.io.abbisdk.SynoTorLog;
import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.CampaignListFragment;
import abbi.io.abbisdk.CustomLabel;
import abbi.io.abbisdk.PromotionRepository;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fr.minetor.pro.R;

import java.util.ArrayList;

public class CampaignFilterDrawer {

    /**
     * Each row is (key, display text): the key is "Button", "Title", a type key or a color string,
     * and a row's index here equals its ListView position, which the click handler relies on.
     */
    public ArrayList<Pair<String, String>> filterItems = new ArrayList<>();
    public ListView listView;
    public FilterAdapter adapter;
    public DrawerLayout drawerLayout;
    public Context context;
    /**
     * Holds display names with the " (count)" suffix stripped; the same list object is given to
     * the adapter and to filterPromotions.
     */
    public ArrayList<String> selectedLabels;
    /**
     * Must be a FilterCallback, because the close handler casts it to read the activity.
     */
    public FilterListener listener;

    /**
     * The parent must not already have a parent, or addView throws IllegalStateException; callers
     * show drawerLayout in its place.
     */
    public CampaignFilterDrawer(Context context, LinearLayout parent) {

        this.context = context;
        selectedLabels = new ArrayList<>();
        drawerLayout = new DrawerLayout(this.context);
        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A child added with a horizontal gravity is treated by DrawerLayout as a drawer, so this
        // makes the sub layout slide in from the right.
        params.gravity = Gravity.RIGHT;

        this.listView = new ListView(this.context);
        this.listView.setBackgroundColor(Color.WHITE);

        LinearLayout subLayout = new LinearLayout(this.context);
        // Being clickable, the drawer takes taps on its empty area instead of passing them to the
        // content underneath.
        subLayout.setClickable(true);
        subLayout.setLayoutParams(params);
        subLayout.addView(listView, params);
        subLayout.setOrientation(LinearLayout.VERTICAL);

        // Added without gravity, so the parent becomes the drawer's main content.
        drawerLayout.addView(parent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        drawerLayout.addView(subLayout, params);

        drawerLayout.addDrawerListener(drawerListener);

        // If counting throws, row building stops, the error is logged and the list shows only the
        // rows added so far.
        try {

            filterItems.add(new Pair<>("Button", "Clear filters"));
            filterItems.add(new Pair<>("Title", "Campaign Types"));

            // Indices 0–4 are Walk-Thru, ShoutOut, Launcher, Survey and Smart Walk-Thru counts; 5
            // and 6 are active and inactive counts.
            int[] testCampaignStats = countCampaignTypes();

            filterItems.add(new Pair<>("WalkThru", "Walk-Thru (" + testCampaignStats[0] +")"));
            filterItems.add(new Pair<>("ShoutOut", "ShoutOut (" + testCampaignStats[1] +")"));
            filterItems.add(new Pair<>("Launcher", "Launcher (" + testCampaignStats[2] +")"));
            filterItems.add(new Pair<>("Survey", "Survey (" + testCampaignStats[3] +")"));

            // This row exists only when its count is positive, so the positions of every later row
            // depend on it.
            if(testCampaignStats[4] > 0)
                filterItems.add(new Pair<>("SWT", "Smart Walk-Thru (" + testCampaignStats[4] +")"));

            filterItems.add(new Pair<>("Title", "Campaign Status"));
            filterItems.add(new Pair<>("#FF00EB97", "Published (" + testCampaignStats[5] +")"));
            filterItems.add(new Pair<>("#FFFF6060", "Not Published (" + testCampaignStats[6] +")"));

            // Label rows follow labelList order, which is the order countLabelUsage fills its
            // array in, so customLabelStats[i] matches label i.
            ArrayList<CustomLabel> labelList = PromotionRepository.getInstance().pendingEvents;
            if(!labelList.isEmpty()){
                int[] customLabelStats = countLabelUsage(labelList);

                filterItems.add(new Pair<>("Title", "Custom Labels"));
                for(int i= 0 ; i<labelList.size() ; i++){
                    filterItems.add(new Pair<String, String>(labelList.get(i).color, labelList.get(i).name  + " (" + customLabelStats[i] +")"));
                }
            }

        }catch (Exception ex){
            SynoTorLog.error(ex.getLocalizedMessage());
        }

        adapter = new FilterAdapter(this.context, filterItems, selectedLabels);
        adapter.itemClickListener = itemClickListener;
        this.listView.setAdapter(adapter);
        this.listView.setDivider(new ColorDrawable(Color.WHITE));
        this.listView.setDividerHeight(2);
        this.listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Counts, for each label, how many campaigns carry its id; result[i] belongs to
     * labelList.get(i). The id is parsed as a long, so a non-numeric id throws
     * NumberFormatException out to the constructor's catch. Example: labels with ids "5" and "9"
     * and campaigns whose labels are [5], [5, 9] and null give {2, 1}.
     */
    public final int[] countLabelUsage(ArrayList<CustomLabel> labelList) {

        ArrayList<WMPromotionObject> campaigns = PromotionRepository.getInstance().promotions;
        int[] result = new int[labelList.size()];

        // With no promotions loaded, every label gets a count of zero.
        if(campaigns == null)
            return result;

        for (WMPromotionObject campaign : campaigns) {
            for(int i=0; i<labelList.size(); i++){
                if(campaign.mLabels != null && campaign.mLabels.contains(Long.parseLong(labelList.get(i).id)) ){
                    result[i]++;
                }
            }
        }

        return result;
    }

    /**
     * Returns seven counters in the index order the constructor reads them in.
     */
    public final int[] countCampaignTypes() {

        ArrayList<WMPromotionObject> campaigns = PromotionRepository.getInstance().promotions;

        if(campaigns == null)
            return new int[]{0, 0, 0, 0, 0, 0, 0};

        int[] result = new int[7];

        // Null entries are skipped. Every other campaign adds one to index 5 or 6, and at most one
        // to the type counters; an mCls with no case below, such as 4 or 5, counts only toward
        // status.
        for (WMPromotionObject campaign : campaigns) {
            if(campaign != null){
                if(campaign.mIsActive){
                    result[5]++;
                }else{
                    result[6]++;
                }
                // mCls holds the campaign type's ordinal plus one, 0 meaning no type
                if(campaign.mCls != 0)
                    switch (campaign.mCls){
                        case 1:
                            result[1]++;
                            break;
                        case 3:
                            result[4]++;
                            break;
                        case 2:
                            result[0]++;
                            break;
                        case 6:
                        // Values 6 and 8 both count as Survey.
                        case 8:
                            result[3]++;
                            break;
                        case 7:
                            result[2]++;
                            break;
                    }
            }
        }

        return result;
    }

    public DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
        }

        // Filtering runs only when the drawer closes, so toggles made while it is open are applied
        // together.
        @Override
        public void onDrawerClosed(View drawerView) {
            if (listener != null) {
                FilterCallback filterListener = (FilterCallback) listener;
                WMPromotionsActivity activity = filterListener.activity;
                if (activity.filterItem != null) {
                    Drawable filterDrawable;
                    // No selection shows the plain filter icon; any selection shows the
                    // highlighted one (buildFilterIcon with true).
                    if (selectedLabels.isEmpty()) {
                        if (activity.filterIcon != null) {
                            filterDrawable = WMPromotionsActivity.buildFilterIcon(activity, false);
                            if (filterDrawable != null) {
                                activity.setFilterIcon(filterDrawable);
                            }
                        }
                    } else {
                        if (activity.drawerIcon != null) {
                            filterDrawable = WMPromotionsActivity.buildFilterIcon(activity, true);
                            if (filterDrawable != null) {
                                activity.setFilterIcon(filterDrawable);
                            }
                        }
                    }
                }
                // Filters the activity's own list fragment if it has one; otherwise the pager page
                // at position 0 is taken as the campaign list.
                CampaignListFragment fragment = activity.promotionsFragment;
                if (fragment != null) {
                    fragment.filterPromotions(selectedLabels);
                } else {
                    PagerAdapter pagerAdapter = activity.pagerAdapter;
                    if (pagerAdapter != null) {
                        ViewPager viewPager = activity.pager;
                        if (viewPager != null) {
                            ((CampaignListFragment) pagerAdapter.instantiateItem(viewPager, 0)).filterPromotions(selectedLabels);
                        }
                    }
                }
            }
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }

    };

    /**
     * Handles both ListView item clicks and the adapter's own click callback.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
            try {
                // Position 0 is the "Clear filters" button row.
                if (position == 0) {
                    selectedLabels.clear();
                    // getChildCount covers only rows currently attached to the list, so only those
                    // checkboxes are unchecked here; selectedLabels is emptied for all rows.
                    int size = listView.getChildCount();
                    for (int i = 0; i < size; i++) {
                        if (listView.getChildAt(i).findViewById(R.id.abbi_walk_power_mode_check_box_view) != null) {
                            ((AppCompatCheckBox) listView.getChildAt(i).findViewById(R.id.abbi_walk_power_mode_check_box_view)).setChecked(false);
                        }
                    }
                    adapter.updateButtonColor();
                    return;
                }
                // Rows without a checkbox, such as section titles, do nothing.
                if (v.findViewById(R.id.abbi_walk_power_mode_check_box_view) != null) {
                    String name = filterItems.get(position).second;
                    // Cuts at the last "(" so names that contain parentheses survive. Example:
                    // "Survey (3)" has "(" at 7 and substring(0, 6) gives "Survey".
                    int index = filterItems.get(position).second.lastIndexOf("(");
                    name = name.substring(0, index-1);
                    boolean check;
                    // A second tap on the same row removes the name, so each name appears at most
                    // once.
                    if (selectedLabels.contains(name)) {
                        selectedLabels.remove(name);
                        check = false;
                    } else {
                        selectedLabels.add(name);
                        check = true;
                    }
                    ((AppCompatCheckBox) v.findViewById(R.id.abbi_walk_power_mode_check_box_view)).setChecked(check);
                    adapter.updateButtonColor();
                }
            } catch (Exception ex) {
                SynoTorLog.error("failed to handle with itemClicked " + ex);
            }
        }
    };

    /**
     * Carries no methods; the close handler needs the concrete FilterCallback.
     */
    public interface  FilterListener{

    }
}
