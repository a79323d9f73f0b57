package abbi.io.abbisdk;

import android.content.DialogInterface;

public class RetryClickListener implements DialogInterface.OnClickListener {
    public final AppIntegrationStep host;

    public RetryClickListener(AppIntegrationStep host) {
        this.host = host;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {

        // The error dialog is closed first; integrate then shows a new progress dialog and starts
        // another upload thread.
        dialog.dismiss();
        AppIntegrationStep.integrate(host);



    }
}
