package abbi.io.abbisdk;

import android.content.DialogInterface;

/**
 * Closes the dialog without any other effect. It serves as the Cancel button of the Simulate
 * dialog.
 */
public class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
