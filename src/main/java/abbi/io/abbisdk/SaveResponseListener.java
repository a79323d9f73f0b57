/*
 * Handles replies to recapture uploads. Errors map as in SaveEditsAction: 403 is ignored, "101"
 * shows the element-in-use dialog, and anything else shows the retry dialog. A successful element
 * recapture uploads screenshots and returns to the overlay, while a screen recapture goes through
 * the owner's usual onResponse.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class SaveResponseListener implements ApiUploader.ResponseListener {
    public final SaveEditsAction owner;
    public final ApiUploader uploader;

    public SaveResponseListener(SaveEditsAction owner2, ApiUploader uploader2) {
        this.owner = owner2;
        this.uploader = uploader2;
    }

    @Override
    public void onError(Error error) {
        try {
            if (error == null || error.getMessage() == null || !"403".equals(error.getMessage())) {
                if (error != null && error.getMessage() != null && error.getMessage().equals("101")) {
                    new Handler(Looper.getMainLooper()).post(new ShowElementInUseRunnable(this));
                } else {
                    new Handler(Looper.getMainLooper()).post(new ShowRetryRunnable(this));
                }
            }
        } catch (Exception ee) {
            SynoTorLog.error("failed to  handle with onErrorResponse " + ee.getMessage());
        }
    }

    @Override
    public void onResponse(JSONObject resObj) {
        // The reply body isn't read here; uploads are posted at once, and the overlay returns one
        // second later.
        if (this.owner.captureType == 3) {
            new Handler(Looper.getMainLooper()).post(new UploadElementsRunnable(this));
            new Handler(Looper.getMainLooper()).postDelayed(new ProceedRunnable(this), 1000);
            return;
        }
        this.owner.onResponse(resObj);
    }
}
