/*
 * Shows the filtered promotion list in a ListView and, when editing is allowed, forwards the
 * tapped entry to the host activity. The host must implement
 * CampaignListFragment.SelectionListener, and onAttach stores it. onCreate then builds the
 * container, the adapter and the click handling from the shared PromotionRepository items.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.HashMap;

public class PromotionListFragment extends ListContainerFragment {

    public boolean allowEdit;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        try {
            // Both onAttach overloads do the same cast, so the host is checked whichever overload
            // the platform calls. A host that does not implement the listener fails at attach
            // time.
            eventBus = (CampaignListFragment.SelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        context = activity;
        try {
            eventBus = (CampaignListFragment.SelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        checkedStates = new HashMap<>();
        items = PromotionRepository.getInstance().filteredItems;

        getArguments().getInt("state");
        // getArguments() must be non-null here; isAllowToEdit decides whether taps do anything.
        allowEdit = getArguments().getBoolean("isAllowToEdit");
        createContainer();
        updateVisibility();

        // With no items the adapter stays null and the list is left without one.
        if (items != null) {
            adapter = new PowerModeAdapter(context, items, allowEdit);
        }
        if (listView != null) {
            if (null != adapter) {
                listView.setAdapter(adapter);
            }
            listView.setDivider(new ColorDrawable(Color.parseColor(ThemeConstants.colorLightGray)));
            listView.setDividerHeight(2);
            // The click listener is set only when editing is allowed, so read-only lists ignore
            // taps.
            if (allowEdit) {
                listView.setOnItemClickListener(itemClickListener);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to an empty View when createContainer produced no container, so the fragment
        // always returns a view.
        return (this.container != null) ? this.container : new View(getContext());
    }


    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (eventBus != null && items != null) {
                // The item at the tapped position must be a ScreenEntry, or the cast throws.
                eventBus.onGoalSelected((ScreenEntry) items.get(position));
            }
        }
    };

}
