/*
 * Click handler for the preview button: it hides the power mode menu and, if a listener is set,
 * calls fetchCampaigns(1) on it as a PowerModeMenu.
 */
package abbi.io.abbisdk;

import android.view.View;

public class PreviewClickListener implements View.OnClickListener {
    public final PowerModeView owner;


    public PreviewClickListener(PowerModeView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.setMenuHidden(true);

        if (owner.listener != null) {
            PowerModeMenu powerModeMenu = ((PowerModeMenu) owner.listener);

            powerModeMenu.fetchCampaigns(1);
        }
    }
}
