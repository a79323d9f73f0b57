/*
 * When a dialog is shown, recolors its negative button gray and its positive button blue, using
 * the owner's stored dialog. Register it only after the owner's dialog field is set; otherwise
 * onShow returns without changes.
 */
package abbi.io.abbisdk;

import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

public class ButtonColorListener implements DialogInterface.OnShowListener {

    public final AlertDialogHelper owner;

    public ButtonColorListener(AlertDialogHelper owner) {
        this.owner = owner;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        if (owner.dialog == null) { return; }

        // A dialog with no button in a slot returns null for that slot, so each button is checked
        // on its own.
        Button negativeView = owner.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negativeView != null) {
            negativeView.setTextColor(Color.parseColor(ThemeConstants.colorGray));
        }
        Button positiveView = owner.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveView != null) {
            positiveView.setTextColor(
                    Color.parseColor(ThemeConstants.colorBlue));
        }
    }
}
