/*
 * Dialog button listener that dismisses the dialog it was clicked in.
 */
package abbi.io.abbisdk;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int button) {
        dialog.dismiss();
    }
}
