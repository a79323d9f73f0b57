/*
 * Handles the elements-and-views load started by the Back to Items List option, switching to the
 * list screen on success.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class ElementsBackCallback implements ApiUploader.ElementsCallback {
    public final ElementOverlay owner;

    public ElementsBackCallback(ElementOverlay owner) {
        this.owner = owner;
    }

    @Override
    public void onLoaded(List<ElementInfo> elementList, List<ChatEvent> screenList) {
        // Replaces the overlay's presenter with a PromotionRouter built from both loaded lists.
        owner.replaceCurrent(new PromotionRouter(owner.host, elementList, screenList));
    }

    @Override
    public void onError(Error error) {
        // A null error, a null message or any message other than "403" shows the dialog.
        try {
            // A 403 response is not reported to the user
            if ((error == null || error.getMessage() == null ||
                    (error.getMessage() != null && !"403".equals(error.getMessage())))) {


                // This compares text, so "0403" still shows the dialog. The post here plus the one
                // inside showErrorDialog means the dialog appears after two main-loop passes.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ElementOverlay.showErrorDialog(owner,"Failed to get elements and screens list");
                    }
                });
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to handle with onElementsAndScreensErrorResponse " + e.getMessage());
        }
    }
}
