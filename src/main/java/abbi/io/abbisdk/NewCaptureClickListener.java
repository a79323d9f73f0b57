/*
 * Click handler for NEW CAPTURE: it hides the power mode menu. If a listener is set and a current
 * activity is found, it shows the capture options on that activity through the listener, cast to
 * PowerModeMenu.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.View;

public class NewCaptureClickListener implements View.OnClickListener {
    public final PowerModeView owner;



    public NewCaptureClickListener(PowerModeView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.setMenuHidden(true);

        if (owner.listener != null) {
            PowerModeMenu powerModeMenu = ((PowerModeMenu) owner.listener);
            Activity activity = AppInspector.getInstance().findCurrentActivity();

            if (activity != null) {
                powerModeMenu.showCaptureOptions(activity);
            }
        }
    }
}
