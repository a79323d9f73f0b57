/*
 * Click handler for the CAPTURED ITEMS button: it hides the power mode menu, then asks the owner's
 * listener, cast to PowerModeMenu, to fetch elements and screens.
 */
package abbi.io.abbisdk;

import android.view.View;

public class CapturedItemsClickListener implements View.OnClickListener {
    public final PowerModeView owner;


    public CapturedItemsClickListener(PowerModeView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.setMenuHidden(true);

        if (owner.listener != null) {
            PowerModeMenu powerModeMenu = ((PowerModeMenu) owner.listener);

            powerModeMenu.fetchElementsAndScreens();
        }
    }
}
