/*
 * Builds an AppCompat alert dialog on the activity that AppInspector reports as current, using the
 * shared dialog theme. The first button passed in becomes the positive button and later ones
 * become negative. The caller must build and show the dialog and store it in the dialog field
 * before disablePositiveButton or ButtonColorListener can do anything.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class AlertDialogHelper {

    public final AlertDialog.Builder builder;
    public AlertDialog dialog;
    /**
     * Becomes true after the first setButton call, which sends every later call to the negative
     * slot.
     */
    public boolean positiveSet;

    public AlertDialogHelper(String title, String message) {
        Activity a = AppInspector.getInstance().findCurrentActivity();
        builder = new AlertDialog.Builder(a, ThemeConstants.dialogAlertTheme);

        builder.setTitle(title).setMessage(message);
    }

    public void setButton(String text, DialogInterface.OnClickListener listener) {
        if (!positiveSet) {
            positiveSet = true;
            builder.setPositiveButton(text, listener);
        } else {
            // The builder keeps one button per slot, so a third call replaces the negative button
            // set by the second.
            builder.setNegativeButton(text, listener);
        }
    }

    public void disablePositiveButton() {
        // The dialog field stays null until the caller assigns it, and the button lookup is
        // checked before use, so calling this too early does nothing.
        if (dialog != null && dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
    }
}
