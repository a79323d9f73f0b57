package abbi.io.abbisdk;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

/**
 * Creates, configures and shows the naming dialog on the main thread, then registers it with the
 * owner. Built with an ElementOverlay and a builder instead, it is posted to the main looper so the
 * overlay shows the dialog on the UI thread.
 */
public class ShowDialogRunnable implements Runnable {
    public final AlertDialogHelper dialogHelper;
    public final ViewDialogs.InputFieldHolder inputHolder;
    public final SaveEditsAction owner;
    public final ElementOverlay overlay;
    public final AlertDialog.Builder builder;

    public ShowDialogRunnable(SaveEditsAction owner2, AlertDialogHelper dialogHelper2, ViewDialogs.InputFieldHolder inputHolder2) {
        this.owner = owner2;
        this.dialogHelper = dialogHelper2;
        this.inputHolder = inputHolder2;
        this.overlay = null;
        this.builder = null;
    }

    public ShowDialogRunnable(ElementOverlay overlay, AlertDialog.Builder builder) {
        this.owner = null;
        this.dialogHelper = null;
        this.inputHolder = null;
        this.overlay = overlay;
        this.builder = builder;
    }

    public void run() {
        if (this.overlay != null) {
            overlay.showDialog(builder);
            return;
        }
        AlertDialogHelper helper = this.dialogHelper;
        // Read before showing, because disabling must wait until after show(), when the dialog's
        // buttons exist.
        boolean empty = this.inputHolder.editText.getText().toString().isEmpty();
        try {
            // The created dialog is stored on the helper, which disablePositiveButton and
            // NameTextWatcher rely on.
            ListView listView = (helper.dialog = helper.builder.create()).getListView();
            if (listView != null) {
                listView.setDivider(new ColorDrawable(Color.parseColor(ThemeConstants.colorLightGray)));
                listView.setDividerHeight(2);
            }
            helper.dialog.setCanceledOnTouchOutside(false);
            // Back and outside taps cannot close the dialog, so the user must choose Add or
            // Cancel.
            helper.dialog.setCancelable(false);
            helper.dialog.setOnShowListener(new ButtonColorListener(helper));
            SynoTorLog.debug("getPromotions mSelectAdminDialog");
            helper.dialog.show();
            // an empty name field keeps the positive button disabled
            if (empty) {
                helper.disablePositiveButton();
            }
        } catch (Exception e) {
            SynoTorLog.logException(e);
            SynoTorLog.error("Error: " + e.getMessage());
        }
        // The dialog is tracked even if show() failed, as long as create() succeeded.
        AlertDialog dialog = this.dialogHelper.dialog;
        if (dialog != null) {
            this.owner.trackDialog(dialog);
        }
    }
}
