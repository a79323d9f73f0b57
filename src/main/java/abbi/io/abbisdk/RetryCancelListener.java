/*
 * Cancel button of the save retry dialog: it drops the save, puts the power mode menu in place of
 * the current step and dismisses the dialog, logging any failure.
 */
package abbi.io.abbisdk;

import android.content.DialogInterface;

public class RetryCancelListener implements DialogInterface.OnClickListener {
    public final SaveEditsAction owner;

    public RetryCancelListener(SaveEditsAction owner2) {
        this.owner = owner2;
    }

    public void onClick(DialogInterface dialog, int which) {
        try {
            this.owner.replaceCurrent(new PowerModeMenu(this.owner.host));
            dialog.dismiss();
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }
}
