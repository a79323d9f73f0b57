/*
 * Multi-select list fragment for choosing promotions by key. Attaching requires the host to
 * implement CampaignListFragment.SelectionListener and stores the context. onCreate takes items
 * from the PromotionRepository singleton, builds the container, creates an adapter that shares
 * checkedStates and wires the toggle click listener. getSelectedIds reads checkedStates back as a
 * long array, and onSelectionChangedListener, if set, receives the count after each toggle.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatCheckBox;

import fr.minetor.pro.R;

import java.util.ArrayList;
import java.util.Map;

public class PowerModeListFragment extends ListContainerFragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    // Returns the container built in onCreate, or an empty View when there is none.
    if (container == null) {
      View view = new View(getContext());
      return view;
    } else {
      return container;
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.context = activity;
    // This makes sure that the container activity has implemented
    // the callback interface. If not, it throws an exception.
    try {
      // A host that is not a SelectionListener fails here with a ClassCastException naming the
      // host.
      this.eventBus = (CampaignListFragment.SelectionListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
    }

  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
    // This makes sure that the container activity has implemented
    // the callback interface. If not, it throws an exception.
    try {
      this.eventBus = (CampaignListFragment.SelectionListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    PromotionRepository repository = PromotionRepository.getInstance();
    // Items may be null, in which case no adapter is made and the list stays empty.
    items = repository.promotionItems;

    createContainer();

    updateVisibility();

    if (items != null) {
      // The context comes from onAttach, which runs before onCreate in the fragment lifecycle.
      adapter = new PowerModeListAdapter(context, items, checkedStates);
    }

    if (listView != null) {
      if (adapter != null) {
        listView.setAdapter(adapter);
      }
      listView.setOnItemClickListener(itemClickListener);
    }
  }

  /**
   * Collects only keys mapped to true.
   */
  public long[] getSelectedIds() {
    ArrayList<Long> selectedIds = new ArrayList<>();
    for (Map.Entry<Long, Boolean> entry : checkedStates.entrySet()) {
      if (entry.getValue()) {
        selectedIds.add(entry.getKey());
      }
    }
    long[] array = new long[selectedIds.size()];
    for (int i = 0; i < selectedIds.size(); i++) {
      array[i] = (long) selectedIds.get(i);
    }
    return array;
  }

  public CampaignPagerAdapter.TitleCountListener onSelectionChangedListener;

  // The click listener will specify which item is currently selected so we can toggle the selection between true / false.
  public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    // Called when a user clicks one of the items in the list.
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // A null item leaves the id at 0; a key that is not numeric throws NumberFormatException.
      long selectedId = 0;
      if (items != null && items.get(position) != null) {
        selectedId = Long.parseLong(items.get(position).key);
      }
      // currentValue ends up as the state before the click. A first click on key 42 stores 42→true
      // and checks the box; a second click removes 42 and unchecks it, so this listener never
      // stores false.
      boolean currentValue = true;
      if (checkedStates.containsKey(selectedId)) {
        currentValue = checkedStates.get(selectedId);
        if (!currentValue) {
          checkedStates.put(selectedId, true);
        } else {
          checkedStates.remove(selectedId);
        }
      } else {
        checkedStates.put(selectedId, true);
        currentValue = false;
      }
      AppCompatCheckBox item = (AppCompatCheckBox) view.findViewById(R.id.abbi_walk_power_mode_check_box_view);
      item.setChecked(!currentValue);

      if (onSelectionChangedListener != null) {
        // Since only true values are stored here, the map size equals the number of selected rows.
        onSelectionChangedListener.onCountChanged(checkedStates.size());
      }
    }
  };
}
