/*
 * Click handler that dismisses the dialog, whichever button was pressed.
 */
package abbi.io.abbisdk;

import android.content.DialogInterface;

public class CancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
