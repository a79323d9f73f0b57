package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import fr.minetor.pro.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Lists promotions and tracks which ones are selected. It implements both the appcompat and the
 * framework SearchView query listeners, so either kind of search view can drive the adapter's
 * filter.
 */
public class CampaignListFragment extends Fragment implements EventBroadcaster.Listener, SearchView.OnQueryTextListener, android.widget.SearchView.OnQueryTextListener {

    /**
     * Read from the "state" argument in onCreate, and stays 0 when there are no arguments. On a
     * row click, 1 reports the clicked id to the listener and 2 toggles the row checkbox. The
     * selection map toggles in every mode.
     */
    public int mode;

    /**
     * interface for getting the parent activity context to listen to changes in the list.
     */
    public SelectionListener listener;
    public PromotionListAdapter adapter;
    /**
     * Promotions shown in the list.
     */
    public ArrayList<WMPromotionObject> promotions;
    public ListView listView;
    /**
     * Checked promotions. used to add selection UI to the list.
     */
    public HashMap<String, Boolean> selectedIds;

    /**
     * listener to updated counter on screen.
     */
    public CampaignPagerAdapter.TitleCountListener selectionCountListener;

    /**
     * Context used to create the list views.
     */
    public Context context;

    /**
     * Layout container to display List or empty view.
     */
    public LinearLayout container;

    /**
     * Empty Text view.
     */
    public TextView emptyView;

    /**
     * Creates the empty text view and list view and appends both to the container when it exists,
     * unless the list view is already in the current container. Exactly one of them is shown: the
     * list when promotions is non-empty, the text when it is null or empty.
     */
    public final void updateListVisibility() {
        if (listView == null || listView.getParent() != container) {
            emptyView = new TextView(context);
            emptyView.setText("\nNo Campaigns");
            emptyView.setTextSize(20);
            emptyView.setGravity(Gravity.CENTER);
            emptyView.setTextColor(Color.parseColor(ThemeConstants.colorGray));
            listView = new ListView(context);
            if (container != null) {
                container.addView(emptyView);
                container.addView(listView);
            }
        }
        if (promotions != null && !promotions.isEmpty()) { // activate list view
            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            if (listView != null) {
                listView.setVisibility(View.GONE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Interface to be implemented by the parent activity after selection event.
     */
    public interface SelectionListener extends Serializable {

        void onCampaignSelected(ModelHolder campaign);

        void onGoalSelected(ScreenEntry goal);

        /**
         * This event is triggered when user clicks inside a 'row' in the list ,
         * but not necessarily on the checkbox.
         */
        void onCampaignIdsSelected(String[] campaignIds);
    }

    /**
     * Called when a fragment is first attached to its context.
     * {@link #onCreate(Bundle)} will be called after this.
     */
    @Override
    public void onAttach(Activity activity) {
        // This overload and onAttach(Context) do the same thing, so listener is set whichever one
        // the platform calls. A host that does not implement SelectionListener fails here with a
        // ClassCastException.
        super.onAttach(activity);
        context = activity;
        try {
            listener = (SelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Filters the adapter's promotions by the selected filter tags.
     */
    public void filterPromotions(ArrayList<String> filterTags) {
        // Does nothing until onCreate has built an adapter, which needs a non-null repository
        // list.
        if (adapter != null) {
            try {
                // 1. PromotionType
                // 2. active / inactive OR (in case no active/inactive filter was selected) show all of type
                // 3. labels ONLY IF THERE ARE LABELS

                ArrayList<WMPromotionObject> typeTempHolder = new ArrayList<>();
                ArrayList<WMPromotionObject> statusTempHolder = new ArrayList<>();
                Set<WMPromotionObject> labelsTempHolderSet = new HashSet<>();
                // Rebuilt from snapshotPromotions on every call, so filters never stack across
                // calls. The snapshot stays the unfiltered source.
                adapter.initialPromotions.clear();

                // An empty tag list restores the full snapshot.
                if (filterTags.isEmpty()) {
                    adapter.initialPromotions.addAll(adapter.snapshotPromotions);
                } else {
                    // The type step runs only when a type tag is present. Otherwise every snapshot
                    // promotion passes to the status step.
                    if (filterTags.contains("Smart Walk-Thru") ||
                            filterTags.contains("Walk-Thru") ||
                            filterTags.contains("ShoutOut") ||
                            filterTags.contains("Launcher") ||
                            filterTags.contains("Survey")) {
                        typeTempHolder.addAll(adapter.filterByType(adapter.snapshotPromotions, filterTags));
                    } else {
                        typeTempHolder.addAll(adapter.snapshotPromotions);
                    }

                    // Published keeps active promotions and Not Published keeps inactive ones.
                    // With both selected, every promotion of the chosen types passes.
                    if (filterTags.contains("Published") ||
                            filterTags.contains("Published by link") ||
                            filterTags.contains("Not Published")) {
                        ArrayList<WMPromotionObject> tempHolder = new ArrayList<>();
                        for (WMPromotionObject promo : typeTempHolder) {
                            if (filterTags.contains("Published") &&
                                    promo.mIsActive) {
                                tempHolder.add(promo);
                            } else if (filterTags.contains("Not Published")
                                    && !promo.mIsActive) {
                                tempHolder.add(promo);
                            }
                        }
                        statusTempHolder.addAll(tempHolder);
                    } else {
                        statusTempHolder.addAll(typeTempHolder);
                    }

                    ArrayList<CustomLabel> labels;
                    labels = PromotionRepository.getInstance().pendingEvents;
                    if (!labels.isEmpty()) { // if there are any labels
                        int labelsFilterHit = 0;
                        // Selected labels combine as OR: a promotion is kept if it carries any
                        // selected label. The set holds a promotion that matches several labels
                        // only once. For example, with labels A and B selected, a promotion tagged
                        // with both appears once.
                        for (int i = 0; i < labels.size(); i++) { // going through labels and checking them
                            if (filterTags.contains(labels.get(i).name)) {
                                String labelId = labels.get(i).id;
                                ArrayList<WMPromotionObject> promosByLabelTemp = new ArrayList<>();
                                for (WMPromotionObject promo : statusTempHolder) {
                                    if (promo.mLabels != null &&
                                            promo.mLabels.contains(Long.parseLong(labelId))) {
                                        promosByLabelTemp.add(promo);
                                    }
                                }
                                labelsTempHolderSet.addAll(promosByLabelTemp);
                                labelsFilterHit++;
                            }
                        }

                        // If no selected tag names a known label, labels do not narrow the result.
                        if (labelsFilterHit != 0) {
                            // A HashSet has no defined order, so label-filtered results do not
                            // keep the snapshot order.
                            adapter.initialPromotions.addAll(labelsTempHolderSet);
                        } else {
                            adapter.initialPromotions.addAll(statusTempHolder);
                        }
                    } else {
                        adapter.initialPromotions.addAll(statusTempHolder);
                    }
                }
                // clears adapter data source and refills it with result
                adapter.allPromotions.clear();
                // Gets its own copy, so later clears of initialPromotions do not empty the shown
                // list.
                adapter.allPromotions = new ArrayList<>(adapter.initialPromotions);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                SynoTorLog.error("failed to filter campaigns " + e);
            }
        }
    }

    /**
     * Called to do initial creation of a fragment.  This is called after
     * {@link #onAttach(Activity)}.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Selection starts empty on each create. The same map is handed to the adapter, so rows
        // and this fragment share checked state.
        selectedIds = new HashMap<>();
        if (PromotionRepository.getInstance().promotions != null) {
            // Copied so that later changes to the repository list do not alter this list. A null
            // repository list leaves promotions null, so no adapter is built and the empty text
            // shows.
            promotions = new ArrayList<>(PromotionRepository.getInstance().promotions);
        }
        if (getArguments() != null) {
            mode = getArguments().getInt("state");
        }
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);
        // Runs before the adapter exists, so its notify step is skipped here. It creates the list
        // view that the adapter is attached to just below.
        updateListVisibility();
        if (promotions != null) {
            adapter = new PromotionListAdapter(getActivity(), promotions, mode, selectedIds);
            if (listView != null) {
                listView.setAdapter(adapter);
                listView.setDivider(new ColorDrawable(Color.parseColor(ThemeConstants.colorLightGray)));
                listView.setDividerHeight(2);
                listView.setOnItemClickListener(itemClickListener);
                listView.setId(R.id.abbi_walk_power_mode_layout);
            }
        }
    }

    // Rebuilds the list container when power user mode starts.
    @Override
    public void onBroadcastEvent2(String eventType, Bundle info) {
        switch (eventType) {
            case "synotor.sdk.START_POWER_USER_MODE":
                // Posted to the main looper because views may only change on the UI thread, and
                // the event may arrive on another thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            updateListVisibility(); // give empty OR listview
                        } catch (Exception exception) {
                            SynoTorLog.error("failed to setListContainerLayoutInFragment " + exception);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Current item in power mode list click listener
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int
                position, long id) {
            if (promotions == null) {
                return;
            }
            boolean isChecked;
            String promoId = promotions.get(position).mPromotionId;
            // each time a user clicks on a row, we change it's 'selected' status.
            if (selectedIds.containsKey(promoId)) {
                isChecked = selectedIds.get(promoId);
                if (isChecked) {
                    selectedIds.remove(promoId);
                } else {
                    selectedIds.put(promoId, true);
                }
                isChecked = !isChecked;
            } else {
                selectedIds.put(promoId, true);
                isChecked = true;
            }
            // pass the clicked campaign to the listener or toggle the row's checkbox, depending on mode
            if (mode == 1) {
                String[] campaignIds = new String[1];
                campaignIds[0] = promotions.get(position).mPromotionId;
                listener.onCampaignIdsSelected(campaignIds);
            } else if (mode == 2) {
                AppCompatCheckBox tmpCheckbox = (AppCompatCheckBox) view.findViewById(R.id.abbi_walk_power_mode_check_box_view);
                tmpCheckbox.setChecked(isChecked);
            }
            // updating the title counter
            if (selectionCountListener != null) {
                // Unchecked ids are removed, so the map size equals the number of selected rows.
                selectionCountListener.onCountChanged(selectedIds.size());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returns the container built in onCreate, or an empty placeholder view if there is none.
        return this.container == null ? new View(getContext()) : this.container;
    }

    /**
     * Fragment Version of 'onAttach'
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            listener = (SelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * get the selected promotionIds
     */
    public String[] getSelectedPromotionIds() {
        // Returns only ids whose value is true, or an empty array when nothing is selected. The
        // order follows HashMap iteration and is not defined.
        ArrayList<String> result = new ArrayList<>();

        for (Map.Entry<String, Boolean> entry : selectedIds.entrySet()) {
            if (entry.getValue()) {
                result.add(entry.getKey());
            }
        }
        String[] resultSelectedIds = new String[result.size()];

        for (int i = 0; i < result.size(); i++) {
            resultSelectedIds[i] = result.get(i);
        }

        return resultSelectedIds;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit is consumed without action, since filtering already happens on every text change.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapter == null) {
            return true;
        }
        // Null and empty text both filter with "", which shows everything.
        if (TextUtils.isEmpty(newText)) {
            adapter.filter("");
        } else {
            adapter.filter(newText);
        }
        return true;
    }
}
