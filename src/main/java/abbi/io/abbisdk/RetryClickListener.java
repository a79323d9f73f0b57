package abbi.io.abbisdk;

import android.content.DialogInterface;

public class RetryClickListener implements DialogInterface.OnClickListener {
    public final SaveEditsAction owner;

    public RetryClickListener(SaveEditsAction owner2) {
        this.owner = owner2;
    }

    /**
     * Resends the stored payload with the same retry flag and screenshots, so the routing by
     * capture type is unchanged.
     */
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.owner.submitCapture(this.owner.resultJson, this.owner.isRetry, this.owner.screenshots);
    }
}
