/*
 * Shows a list of screen entries in a vertical container, or a "Nothing here yet" message when
 * there are no entries. updateVisibility creates the list and empty views on first use, attaches
 * each one to the container only once, and switches which one is visible based on items.
 * createContainer has to run first, or the views are created but never added. A
 * START_POWER_USER_MODE broadcast refreshes the display on the main thread, and text typed into
 * either kind of SearchView filters the adapter.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.List;

public class ListContainerFragment extends Fragment implements EventBroadcaster.Listener,
        SearchView.OnQueryTextListener, android.widget.SearchView.OnQueryTextListener {


    /**
     * When null or empty, the empty message is shown in place of the list.
     */
    public List<? extends ScreenEntry> items;

    public LinearLayout container;

    public ListView listView;

    public TextView emptyView;

    public Context context;

    public CampaignListFragment.SelectionListener eventBus;

    public SearchableAdapter adapter;


    /**
     * Keyed by a long id; this class only creates the map.
     */
    public HashMap<Long, Boolean> checkedStates = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        Bundle arg = this.getArguments();
        if (arg != null) {
            arg.getInt("state");
        }
    }


    public void updateVisibility() {
        if (emptyView == null) {
            emptyView = new TextView(context);
            emptyView.setText("\n" + "Nothing here yet");
            emptyView.setTextSize(20);
            emptyView.setGravity(Gravity.CENTER);
            emptyView.setTextColor(Color.parseColor(ThemeConstants.colorGray));
        }

        if (listView == null) {
            listView = new ListView(context);
            listView.setDivider(new ColorDrawable(Color.parseColor(ThemeConstants.colorLightGray)));
            listView.setDividerHeight(2);
        }
        // The adapter is attached only once, and only after it has been set, so an adapter
        // assigned later is picked up on a later call.
        if (adapter != null && listView.getAdapter() == null) {
            listView.setAdapter(adapter);
        }

        if (this.container != null) {
            // The getParent checks stop a repeated call from adding the same view twice, which
            // would throw.
            if (emptyView.getParent() == null) {
                container.addView(emptyView);
            }
            if (listView.getParent() == null) {
                container.addView(listView);
            }
        }
        if (this.items != null && !this.items.isEmpty()) {

            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }

            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (adapter != null) {
                // Tells the list to redraw its rows from the adapter's current data.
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

    @Override
    public void onBroadcastEvent2(String event, Bundle data) {
        switch (event) {
            case "synotor.sdk.START_POWER_USER_MODE":
                // The broadcast can arrive off the UI thread, so the view update is posted to the
                // main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        updateVisibility();
                    }
                });
                break;
        }
    }

    public void createContainer() {
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);

        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(containerParams);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true marks submit as handled, so the search view takes no further action of
        // its own; filtering happens as the text changes.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // filter the list when the text changes
        if (adapter != null) {

            // An empty or null query filters with "", which clears the filter.
            if (TextUtils.isEmpty(newText)) {
                adapter.filter("");

            } else {
                adapter.filter(newText);
            }
        }
        return true;
    }
}
