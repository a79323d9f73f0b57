package abbi.io.abbisdk;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {
    public final AppIntegrationStep host;

    public CancelClickListener(AppIntegrationStep host) {
        this.host = host;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        try {

            dialog.dismiss();

            // Without a payload this returns to PowerModeMenu, otherwise to StopSimulateEvent; any
            // failure is only logged.
            host.replaceCurrent((host.payload == null) ? new PowerModeMenu(host.sdkContext) : new StopSimulateEvent(host.sdkContext));
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }

    }
}
