package abbi.io.abbisdk;

import android.content.DialogInterface;

/**
 * Cancel button of the power mode menu; it only dismisses the dialog.
 */
public class CancelClickListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
