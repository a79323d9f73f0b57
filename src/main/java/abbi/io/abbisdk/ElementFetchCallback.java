/*
 * Handles the answer to one asynchronous element lookup started by an ElementOverlay poll.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;

public class ElementFetchCallback implements PromotionLoaderUtil.FindCallback {
    public final ElementOverlay owner;

    public ElementFetchCallback(ElementOverlay owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(ViewElementRef ref) {
        try {
            // A hit needs a ready reference whose step has a capture task; anything else counts as
            // a miss through onPollTick, which reposts the poll or gives up.
            if (ref != null && ref.step != null && ref.step.captureTask != null && ref.ready) {
                ElementInfo s = ref.step;
                // Stopped first so no further poll tick fires while the overlay is shown.
                owner.stopPolling();

                ElementDescriptor descriptor = s.captureTask.descriptor;

                // Copies the found descriptor into the overlay's own element so later uses of that
                // element see it.
                if (owner.element != null && owner.element.captureTask != null) {
                    owner.element.captureTask.descriptor = descriptor;
                }

                if (descriptor != null) {
                    owner.showOverlay(descriptor.frame, null);
                }

                Handler handler = new Handler(Looper.getMainLooper());
                Runnable alertBubbleRunnable = new Runnable() {
                    @Override
                    public void run() {
                        owner.updateState(new AlertBubbleState(false, false));
                    }
                };
                handler.post(alertBubbleRunnable);
            } else {
                owner.onPollTick();
            }
        } catch (Exception e) {
            SynoTorLog.error(e.toString());
            // An exception also counts as a miss.
            owner.onPollTick();
        }
    }
}
