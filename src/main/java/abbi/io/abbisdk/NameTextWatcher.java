/*
 * Keeps the dialog's positive button in step with the name field: an empty field disables it, and
 * any text enables it again.
 */
package abbi.io.abbisdk;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

public class NameTextWatcher implements TextWatcher {
    public final AlertDialogHelper dialogHelper;

    public NameTextWatcher(AlertDialogHelper dialogHelper2) {
        this.dialogHelper = dialogHelper2;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable s) {
        if (this.dialogHelper != null) {
            if (TextUtils.isEmpty(s)) {
                this.dialogHelper.disablePositiveButton();
            } else if (this.dialogHelper.dialog != null && this.dialogHelper.dialog.getButton(-1) != null) {
                this.dialogHelper.dialog.getButton(-1).setEnabled(true);
            }
        }
    }
}
