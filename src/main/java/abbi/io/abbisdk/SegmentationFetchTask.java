/*
 * Runs on the main looper after CampaignsCallback stores the promotions, and branches on its type:
 * 2 starts the Simulate segmentation request, and anything else opens the promotions screen in
 * state 1.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;

public class SegmentationFetchTask implements Runnable {
    public final CampaignsCallback parent;

    public SegmentationFetchTask(CampaignsCallback callback) {
        parent = callback;
    }

    public void run() {
        PowerModeMenu owner = parent.owner;
        if (parent.type == 2) {
            // Simulate does nothing when the menu has no context or the session has no app id.
            if (owner.context != null) {
                ApiUploader uploader = new ApiUploader();
                SessionInfo sessionInfo = (SessionInfo) owner.context.sessionInfo;
                String appId = sessionInfo.appId;
                if (appId != null) {
                    String token = sessionInfo.token;
                    SimulateErrorCallback errorParent = new SimulateErrorCallback(owner);
                    String url = NetworkClient.appUrl + "private/apps/" + appId + "/segmentations?qsrc=sdk&categories=[\"goal\"]";
                    SegmentationCallback segmentationCallback = new SegmentationCallback(uploader, errorParent);
                    // The uploader's segmentations list starts empty before the request, whose
                    // callback receives this uploader; the query asks only for the goal category.
                    uploader.segmentations = new ArrayList<>();
                    uploader.sendRequest(url, null, token, segmentationCallback);
                }
            }
        } else {
            PowerModeMenu.launchPromotionsActivity(owner, 1);
        }
    }
}
