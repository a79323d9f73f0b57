package abbi.io.abbisdk;

import android.content.DialogInterface;

/**
 * Retry button of the save error dialog (built with a SaveEditsAction) and of the app integration
 * error dialog (built with an AppIntegrationStep).
 */
public class RetryClickListener implements DialogInterface.OnClickListener {
    public final SaveEditsAction owner;
    public final AppIntegrationStep host;

    public RetryClickListener(SaveEditsAction owner2) {
        this.owner = owner2;
        this.host = null;
    }

    public RetryClickListener(AppIntegrationStep host) {
        this.owner = null;
        this.host = host;
    }

    /**
     * For a save, resends the stored payload with the same retry flag and screenshots, so the
     * routing by capture type is unchanged.
     */
    public void onClick(DialogInterface dialog, int which) {
        // The error dialog is closed first; for an integration, integrate then shows a new
        // progress dialog and starts another upload thread.
        dialog.dismiss();
        if (this.host != null) {
            AppIntegrationStep.integrate(host);
        } else {
            this.owner.submitCapture(this.owner.resultJson, this.owner.isRetry, this.owner.screenshots);
        }
    }
}
