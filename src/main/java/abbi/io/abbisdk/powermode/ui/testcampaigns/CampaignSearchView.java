/*
 * Search view that restyles the campaigns activity's toolbar as the search field expands or
 * collapses. The listener interfaces declare no methods; the view casts them to
 * SearchCollapsedListener and SearchExpandedListener to get the activity. Collapsing restores a
 * blue toolbar with the saved navigation and filter icons. Expanding switches to a white toolbar
 * with the campaign icon and the plain filter icon. The superclass handler runs after the
 * restyling.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.SearchView;

public class CampaignSearchView extends SearchView {
    public OnCollapsedListener collapsedListener;
    public OnExpandedListener expandedListener;

    /**
     * Listen on searchView collapsed event.
     */
    public interface OnCollapsedListener {

    }

    /**
     * Listen on searchView expanded event.
     */
    public interface OnExpandedListener {

    }

    /**
     * Listeners start null, so the view behaves like a plain SearchView until they are set.
     */
    public CampaignSearchView(Context context) {
        super(context);
    }

    public void setOnSearchViewCollapsedEventListener(OnCollapsedListener listener) {
        collapsedListener = listener;
    }

    public void setOnSearchViewExpandedEventListener(OnExpandedListener listener) {
        expandedListener = listener;
    }

    @Override
    public void onActionViewCollapsed() {
        if (collapsedListener != null) {
            // The listener must be a SearchCollapsedListener; any other
            // implementation throws ClassCastException.
            SearchCollapsedListener collapsed = (SearchCollapsedListener) collapsedListener;
            WMPromotionsActivity activity = collapsed.activity;
            // Nothing is restyled unless the saved navigation bitmap exists, and the filter icon
            // is restored only after that check passes.
            if (activity.navigationIcon != null) {
                int color = Color.parseColor("#FF0084FF");
                BitmapDrawable navigationIcon = new BitmapDrawable(activity.getResources(), activity.navigationIcon.bitmap);
                // The toolbar change is posted to the UI thread via ToolbarStyleRunnable.
                activity.runOnUiThread(new ToolbarStyleRunnable(activity, color, navigationIcon));
                if (activity.filterIcon != null) {
                    activity.setFilterIcon(new BitmapDrawable(activity.getResources(), activity.filterIcon.bitmap));
                }
            }
        }
        super.onActionViewCollapsed();
    }

    @Override
    public void onActionViewExpanded() {
        if (expandedListener != null) {
            // Same cast rule as on collapse: any other implementation throws ClassCastException.
            SearchExpandedListener expanded = (SearchExpandedListener) expandedListener;
            WMPromotionsActivity activity = expanded.activity;
            if (activity.campaignIcon != null) {
                BitmapDrawable navigationIcon = new BitmapDrawable(activity.getResources(), activity.campaignIcon.bitmap);
                activity.runOnUiThread(new ToolbarStyleRunnable(activity, Color.WHITE, navigationIcon));
                if (activity.filterIcon != null) {
                    // Expanding always requests the unhighlighted filter icon, whatever filters
                    // are selected.
                    Drawable filterDrawable = WMPromotionsActivity.buildFilterIcon(activity, false);
                    if (filterDrawable != null) {
                        activity.setFilterIcon(filterDrawable);
                    }
                }
            }
        }
        super.onActionViewExpanded();
    }
}
