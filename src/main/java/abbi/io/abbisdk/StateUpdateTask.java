/*
 * Runs one pass of the tracker's periodic element check on its background worker. Each visible
 * entry whose capture task is missing or not ignored is resolved natively in the current activity
 * and gets its nameSet and idSet flags updated. Entries whose task is ignored are sent to the JS
 * bridge instead, once the bridge has loaded and if the key is not yet loaded. At the end the pass
 * reposts the tracker's pending update after 1000 ms while updateScheduled holds, forming the loop
 * that stop() ends.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.JsBridge;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class StateUpdateTask implements Runnable {

  public final ElementStateTracker tracker;

  @Override
  public void run() {
    if (tracker.visibleElements.size() > 0) {
      try {
        for (String key : tracker.visibleElements.keySet()) {
          PromotionJsonLoader loader = tracker.visibleElements.get(key);
          if (loader != null) {
            CaptureTask task = loader.promotion.captureTask;
            if (!(task != null && task.isIgnored())) {
              // Both maps are checked again because other threads can replace or change them
              // between reads.
              if (tracker.visibleElements.get(key) != null && tracker.elements.get(key) != null) {
                ElementInfo promotion = tracker.visibleElements.get(key).promotion;
                Activity activity = AppInspector.getInstance().findCurrentActivity();
                WeakReference<Activity> weakActivity = new WeakReference<>(activity);
                ViewElementRef view = PromotionLoaderUtil.findElement(weakActivity, promotion, false, true);
                // A ready view sets both flags. A found but unready view keeps only idSet. A
                // missing view clears both. In the last two cases a set nameSet becomes
                // isSelected: an entry with nameSet whose view turns unready ends with isSelected
                // and idSet true and nameSet false.
                if (view != null && view.ready) {
                  tracker.elements.get(key).nameSet = true;
                  tracker.elements.get(key).idSet = true;
                } else if (view != null && view.getView() != null) {
                  tracker.elements.get(key).idSet = true;
                  // Had name set then must selected event
                  if (tracker.elements.get(key).nameSet) {
                    tracker.elements.get(key).isSelected = true;
                  }
                  tracker.elements.get(key).nameSet = false;
                } else {
                  // Had name set then must selected event
                  if (tracker.elements.get(key).nameSet) {
                    tracker.elements.get(key).isSelected = true;
                  }
                  tracker.elements.get(key).nameSet = false;
                  tracker.elements.get(key).idSet = false;
                }
              }
              continue;
            }
          }

          // Elements that are not resolved natively are looked up through the JS bridge once it is loaded
          if (!tracker.loadedKeys.contains(key) && tracker.bridgeLoaded && loader != null) {
            JsBridge.INSTANCE.findElement(key, loader.promotion, new ElementLoadCallback(tracker, key));
          }
        }
      } catch (Exception ex) {
        SynoTorLog.error(ex.toString());
      }
    }

    // Rescheduling only while both hold lets stop() end the loop after the current pass.
    if ((tracker.updateScheduled) && (tracker.pendingUpdate != null)) {
      tracker.stateScheduler.runOnWorkerThreadDelayed(tracker.pendingUpdate, 1000);
    }
  }

  public StateUpdateTask(ElementStateTracker parent) {
    this.tracker = parent;
  }
}
