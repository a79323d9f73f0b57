/*
 * Opens the fragment behind the adapter's listener when the header row is tapped, casting that
 * listener to AppInfoFragment. A null listener does nothing, and exceptions are only logged.
 */
package abbi.io.abbisdk;

import android.view.View;

/**
 * Click listener for the user attributes header row
 */
public class HeaderClickListener implements View.OnClickListener {

    public final PromotionListAdapter2 adapter;

    public HeaderClickListener(PromotionListAdapter2 adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        try {
            if (adapter.listener != null) {
                ((AppInfoFragment) adapter.listener).openSynoTorFragment();
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }
}
