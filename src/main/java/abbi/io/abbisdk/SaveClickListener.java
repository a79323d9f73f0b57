/*
 * Add button of the naming dialog: it turns the typed name into the capture JSON, closes the
 * dialog and hands the JSON to the owner for upload. The listener carries the capture inputs given
 * to the SaveEditsAction constructor, so the JSON matches that dialog's capture type.
 */
package abbi.io.abbisdk;

import android.app.Dialog;
import android.content.DialogInterface;

import java.util.HashMap;

import org.json.JSONObject;

public class SaveClickListener implements DialogInterface.OnClickListener {
    public final int captureType;
    public final Object clientCtx;
    public final AlertDialogHelper dialogHelper;
    public final ElementInfo elementInfo;
    public final ViewDialogs.InputFieldHolder inputHolder;
    public final SaveEditsAction owner;
    public final HashMap screenshots;

    public SaveClickListener(SaveEditsAction owner2, ViewDialogs.InputFieldHolder inputHolder2, Object clientCtx2, int captureType2, ElementInfo elementInfo2, AlertDialogHelper dialogHelper2, HashMap screenshots2) {
        this.owner = owner2;
        this.inputHolder = inputHolder2;
        this.clientCtx = clientCtx2;
        this.captureType = captureType2;
        this.elementInfo = elementInfo2;
        this.dialogHelper = dialogHelper2;
        this.screenshots = screenshots2;
    }

    public void onClick(DialogInterface dialog, int which) {
        JSONObject result = null;
        // Without an input field the result stays null, and submitCapture then returns at once, so
        // nothing is sent.
        if (this.inputHolder != null) {
            SaveEditsAction saveEditsAction = this.owner;
            String name = this.inputHolder.editText.getText().toString();
            boolean isWalkthrough = false;
            Object ctx = this.clientCtx;
            // The hash goes in as the value; for screen types 2 and 4, buildCaptureJson replaces
            // it with the current view name.
            String hashid = ctx != null ? Hasher.hash(ctx.toString()) : null;
            int type = this.captureType;

            result = saveEditsAction.buildCaptureJson(isWalkthrough, name, hashid, type, this.clientCtx, this.elementInfo);

        }
        AlertDialogHelper helper = this.dialogHelper;
        // A failed dismiss is only logged; the capture is still submitted.
        try {
            Dialog shown = helper.dialog;
            if (shown != null && shown.isShowing()) {
                helper.dialog.dismiss();
            }
        } catch (Exception e) {
            SynoTorLog.error("dismiss() failed. message: %s", e.getMessage());
        }
        // false marks a first attempt, so a success takes the new-capture branch of onResponse.
        this.owner.submitCapture(result, false, this.screenshots);
    }
}
