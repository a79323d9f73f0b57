package abbi.io.abbisdk;

import android.content.DialogInterface;

/**
 * Closes the segmentation error dialog on OK, with no other effect.
 */
public class OkClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
