/*
 * Cancel button of the capture options dialog; it only dismisses the dialog.
 */
package abbi.io.abbisdk;

import android.content.DialogInterface;

public class CaptureCancelListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
