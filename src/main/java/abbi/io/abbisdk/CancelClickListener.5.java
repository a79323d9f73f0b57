package abbi.io.abbisdk;

import android.content.DialogInterface;

/**
 * Only dismisses the dialog; the overlay and polling are left as they are.
 */
public class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int button) {
        dialog.dismiss();
    }
}
