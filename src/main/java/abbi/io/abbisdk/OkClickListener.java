package abbi.io.abbisdk;

import android.content.DialogInterface;

/**
 * OK button of titled error dialogs; it only dismisses the dialog.
 */
public class OkClickListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
