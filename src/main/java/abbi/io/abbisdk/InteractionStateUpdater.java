/*
 * Runnable that marks the tracked element a user touched as enabled and visible and stamps it with
 * the current time. For a WebView the touch point goes to the JS bridge, and the capture task it
 * finds is matched against visible entries by their descriptions. For any other view,
 * ElementStateTracker.findElementForView resolves it natively. Exceptions are logged.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.JsBridge;

import android.app.Activity;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class InteractionStateUpdater implements Runnable {
  public final ElementStateTracker tracker;
  public final WeakReference reference;
  public final int x;
  public final int y;

  @Override
  public void run() {
    try {
      if (reference.get() instanceof WebView) {
        int x = this.x;
        int y = this.y;
        // Find the visible element whose descriptions match the touched web element
        ViewMapper.ViewMapperCallback listener = new ViewMapper.ViewMapperCallback() {
          @Override
          public void onFound(CaptureTask task) {
            if (task != null) {
              PromotionJsonLoader mappedElement = null;
              try {
                // The first visible candidate whose descriptions are all contained in the touched
                // element's descriptions wins, in map iteration order: touched {a,b,c} matches
                // candidate {a,b} but not {a,d}, and a candidate with an empty list matches any
                // touch.
                for (PromotionJsonLoader candidate : tracker.visibleElements.values()) {
                  CaptureTask candidateTask = candidate.promotion.captureTask;
                  if (candidateTask != null && task.getDescriptions() != null && candidateTask.getDescriptions() != null
                      && task.getDescriptions().containsAll(candidateTask.getDescriptions())) {
                    mappedElement = candidate;
                    break;
                  }
                }
              } catch (Exception e) {
                SynoTorLog.error("failed to getElementOnScreenByDescription " + e.getMessage());
              }
              if (mappedElement != null) {
                mappedElement.isEnabled = true;
                mappedElement.lastUpdated = System.currentTimeMillis();
                mappedElement.isVisible = true;
              }
            }
          }

          @Override
          public void onFailed() {
          }
        };

        // Get mapper task and attach the current activity to it.
        Activity activity = AppInspector.getInstance().findCurrentActivity();
        // The mapper gets the current activity along with the callback that receives the bridge
        // result.
        ViewMapperListener mapperTask = new ViewMapperListener(activity, listener);

        JsBridge.INSTANCE.findElementAtTouch(x, y, mapperTask);
      } else {
        PromotionJsonLoader element = ElementStateTracker.findElementForView(tracker, reference);
        if (element != null) {
          element.isEnabled = true;
          element.lastUpdated = System.currentTimeMillis();
          element.isVisible = true;
        }
      }
    } catch (Exception e) {
      // The message is passed as a format argument for the %s placeholder.
      SynoTorLog.error("updateStateForInteractedView() exception at: %s", new Object[]{e.getMessage()});
    }
  }

  public InteractionStateUpdater(ElementStateTracker parent, WeakReference reference, int x, int y) {
    this.tracker = parent;
    this.reference = reference;
    this.x = x;
    this.y = y;
  }
}
