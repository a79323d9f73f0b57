/*
 * A fragment that lists campaigns from PromotionRepository and forwards a tapped campaign to its
 * host, which must implement CampaignListFragment.SelectionListener. onAttach stores the context
 * and that listener. onCreate builds the container, binds the repository's list to an adapter and
 * installs the click listener. onCreateView returns that container.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

public class OptionListFragment extends ListContainerFragment {

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View view, int i, long l) {
            if (items == null)
                return;
            ModelHolder item = (ModelHolder) items.get(i);
            // Entries with a null key or the key "-1" are not forwarded, and nothing is sent
            // before a host is attached.
            if (eventBus != null && item.key != null && !item.key.equals("-1")) {
                eventBus.onCampaignSelected((ModelHolder) items.get(i));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the repository's list at creation, so later changes to it are not picked up by
        // this fragment.
        items = PromotionRepository.getInstance().campaigns;
        createContainer();
        updateVisibility();

        // With no campaigns there is no adapter, but the click listener is still installed, and it
        // returns early on null items.
        if (items != null)
            adapter = new PromotionListAdapter3(context, (List) items);
        if (listView != null) {
            if (adapter != null) {
                listView.setAdapter(adapter);
            }
            listView.setOnItemClickListener(itemClickListener);
        }
    }

    /**
     * Both onAttach overloads do the same thing. A host that is not a SelectionListener fails at
     * attach time with a ClassCastException naming the host.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.context = activity;
        try {
            this.eventBus = (CampaignListFragment.SelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        try {
            this.eventBus = (CampaignListFragment.SelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Falls back to an empty View when no container was built in onCreate.
        return this.container != null ? this.container : new View(getContext());
    }

}
