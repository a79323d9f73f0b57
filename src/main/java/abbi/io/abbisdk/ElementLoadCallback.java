/*
 * Receives the JS bridge result for one tracked element key; on success it copies the found
 * descriptor into that entry's capture task and adds the key to loadedKeys, so later state passes
 * no longer send it to the bridge.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.JsBridge;

public class ElementLoadCallback implements JsBridge.ElementResultListener {

  public final ElementStateTracker tracker;
  public final String key;

  @Override
  public void onSuccess(ElementInfo element) {
    if (tracker.elements.get(key) != null && element != null && element.captureTask != null && element.captureTask.descriptor != null) {
      CaptureTask task = tracker.elements.get(key).promotion.captureTask;
      if (task != null) task.descriptor = element.captureTask.descriptor;
      tracker.loadedKeys.add(key);
    }
  }

  @Override
  public void onFailure() {

  }

  public ElementLoadCallback(ElementStateTracker parent, String key) {
    this.tracker = parent;
    this.key = key;
  }
}
