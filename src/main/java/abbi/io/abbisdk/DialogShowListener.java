package abbi.io.abbisdk;

import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

/**
 * Styles the naming dialog's buttons once it is shown, as BaseController.showStyledDialog does:
 * cancel in gray, add in blue.
 */
public class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialogHelper helper;

    public DialogShowListener(AlertDialogHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        try {
            AlertDialog dialog = helper.dialog;
            if (dialog == null) {
                return;
            }
            Button cancelBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (cancelBtn != null) {
                cancelBtn.setTextColor(Color.parseColor(ThemeConstants.colorGray));
            }
            Button okBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (okBtn != null) {
                okBtn.setTextColor(Color.parseColor(ThemeConstants.colorBlue));
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }
}
