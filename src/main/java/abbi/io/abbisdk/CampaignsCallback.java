/*
 * Receives the promotions list requested by PowerModeMenu.fetchCampaigns. On success it stores the
 * list in PromotionRepository and posts SegmentationFetchTask to the main looper, which reads
 * owner and type to pick Simulate or Preview. On error it posts CampaignsErrorRunnable unless the
 * message is "403".
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class CampaignsCallback implements ApiUploader.CampaignsListCallback {
    public final PowerModeMenu owner;
    /**
     * 2 selects the Simulate path in SegmentationFetchTask; any other value opens the promotions
     * screen.
     */
    public final int type;

    public CampaignsCallback(PowerModeMenu powerModeMenu, int i) {
        owner = powerModeMenu;
        type = i;
    }

    @Override
    public void onLoaded(ArrayList<WMPromotionObject> list) {
        PromotionRepository.getInstance().promotions = list;
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new SegmentationFetchTask(this));
    }

    @Override
    public void onError(Error error) {
        try {
            boolean isAccessForbidden;
            if (error != null && error.getMessage() != null) {
                // Same rule as the elements error: 403 is silent, any other message and a null
                // error show a dialog.
                isAccessForbidden = "403".equals(error.getMessage());
            } else {
                isAccessForbidden = false;
            }
            if (!isAccessForbidden) {
                new Handler(Looper.getMainLooper()).post(new CampaignsErrorRunnable(this));
            }
        } catch (Exception e) {
            // A failure while handling the error is only logged.
            SynoTorLog.error("failed to handle with onCampaignsErrorResponse " + e.getMessage());
        }
    }
}
