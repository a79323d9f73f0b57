/*
 * OK button of the element-in-use error dialog: it swaps the save flow's current step for the
 * power mode menu, then dismisses the dialog; any failure is only logged.
 */
package abbi.io.abbisdk;

import android.content.DialogInterface;

public class FailureOkListener implements DialogInterface.OnClickListener {
    public final SaveEditsAction owner;

    public FailureOkListener(SaveEditsAction owner2) {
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
