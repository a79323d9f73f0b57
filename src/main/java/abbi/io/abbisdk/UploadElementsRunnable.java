/*
 * After an element recapture, uploads each stored screenshot under /element/<key>, so the keys act
 * as element ids, then shows the special bubble.
 */
package abbi.io.abbisdk;

public class UploadElementsRunnable implements Runnable {
    public final SaveResponseListener parent;

    public UploadElementsRunnable(SaveResponseListener parent2) {
        this.parent = parent2;
    }

    public void run() {
        if (this.parent.owner.screenshots != null && !this.parent.owner.screenshots.isEmpty()) {
            for (String key : this.parent.owner.screenshots.keySet()) {
                // Without a host or session info nothing is uploaded, but the bubble still
                // changes.
                if (!(this.parent.owner.host == null || this.parent.owner.host.sessionInfo == null)) {
                    this.parent.uploader.uploadScreenshot(this.parent.owner.screenshotUrl + "/element/" + key, this.parent.owner.screenshots.get(key), key, ((SessionInfo) this.parent.owner.host.sessionInfo).getSessionId(), ((SessionInfo) this.parent.owner.host.sessionInfo).token);
                }
            }
        }
        this.parent.owner.setCurrentStep(new SpecialBubbleState());
    }
}
