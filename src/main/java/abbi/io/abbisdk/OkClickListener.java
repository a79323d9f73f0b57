package abbi.io.abbisdk;

import android.content.DialogInterface;

/**
 * OK button of titled error dialogs and of the segmentation error dialog; it only dismisses the
 * dialog.
 */
public class OkClickListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
