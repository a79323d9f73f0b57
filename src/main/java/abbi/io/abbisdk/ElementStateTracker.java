/*
 * Keeps the state of tracked promotion elements in one lazily created shared instance.
 * updateElements merges a JSON map of elements into elements, rebuilds visibleElements for the
 * current screen and starts a StateUpdateTask that the background worker reruns every second until
 * stop(). Screen changes reset loadedKeys and rebuild visibleElements, while bridge visibility and
 * click callbacks set flags on entries in elements. The bridge screen listener is only added after
 * the bridge-loaded broadcast, which also lets the update task query the bridge.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.JsBridge;
import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ElementStateTracker implements WMJsBridgeInterface.ScreenListener, EventBroadcaster.Listener {
  /**
   * StateUpdateTask reposts this task each cycle while it is non-null; stop() nulls it to end the
   * loop.
   */
  public Runnable pendingUpdate;
  public static volatile ElementStateTracker INSTANCE;
  public static final Object LOCK = new Object();
  public boolean bridgeLoaded = false;
  /**
   * Ensures that updateElements starts the update loop only once.
   */
  public boolean updateScheduled = false;
  public ConcurrentHashMap<String, PromotionJsonLoader> elements = new ConcurrentHashMap<>();
  /**
   * Subset of elements for the current screen; updateScreen replaces the whole map rather than
   * editing it.
   */
  public ConcurrentHashMap<String, PromotionJsonLoader> visibleElements = new ConcurrentHashMap<>();
  public String currentScreen;
  /**
   * Keys the bridge has resolved; a concurrent set because bridge callbacks, parallel tasks and
   * the worker all touch it.
   */
  public Set<String> loadedKeys = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  public BackgroundWorker stateScheduler;

  /**
   * Double-checked locking; INSTANCE is volatile so a second thread never sees a half-built
   * tracker.
   */
  public static ElementStateTracker getInstance() {
    if (INSTANCE == null) {
      synchronized (LOCK) {
        if (INSTANCE == null) {
          INSTANCE = new ElementStateTracker();
        }
      }
    }
    return INSTANCE;
  }

  public ElementStateTracker() {
    EventBroadcaster.instance.register(this, "synotor.sdk.BUS_KEY_JS_BRIDGE_LOADED");
    stateScheduler = new BackgroundWorker("WMElementStateManager");
  }

  @Override
  public void onBroadcastEvent2(String key, Bundle data) {
    if (key.equals("synotor.sdk.BUS_KEY_JS_BRIDGE_LOADED")) {
      JsBridge.INSTANCE.addScreenListener(this);
      bridgeLoaded = true;
      // A newly loaded bridge knows no elements yet, so every key must be looked up again.
      loadedKeys.clear();
    }
  }

  /**
   * keysFilter must be non-null whenever newElements has keys; membership in it sets each entry's
   * insideTrigger flag.
   */
  public synchronized void updateElements(List keysFilter, JSONObject newElements) {
    if (newElements != null) {
      try {
        Iterator iterator = newElements.keys();
        while (iterator.hasNext()) {
          String tempKey = (String) iterator.next();
          JSONObject promotionJson = newElements.optJSONObject(tempKey);
          PromotionJsonLoader existing = elements.get(tempKey);
          if (existing == null) {
            boolean insideTrigger = keysFilter.contains(tempKey);
            ElementInfo element = new ElementInfo(promotionJson);
            existing = new PromotionJsonLoader(element, insideTrigger);
            elements.put(tempKey, existing);
          } else {
            boolean insideTrigger = keysFilter.contains(tempKey);
            existing.applyJson(promotionJson, insideTrigger);
          }
        }

        // Nulling currentScreen first makes updateScreen treat the old screen as new, so
        // visibleElements is rebuilt with the merged elements: old "home" becomes null, then
        // updateScreen("home") passes its check. If the old screen was null, nothing is rebuilt.
        String oldScreen = currentScreen;
        currentScreen = null;
        updateScreen(oldScreen);
        // Start update process
        if (!updateScheduled && !updateScheduled) {
          updateScheduled = true;
          pendingUpdate = new StateUpdateTask(this);
          stateScheduler.runOnWorkerThreadDelayed(pendingUpdate,1000);
        }
      } catch (Exception ex) {
        SynoTorLog.error(ex.toString());
      }
    }
  }

  /**
   * Null and unchanged screen names are ignored; the rebuild runs on the parallel executor, so
   * currentScreen changes only when it finishes.
   */
  public void updateScreen(String screenName) {
    if (screenName != null && !screenName.equals(currentScreen)) {
      TaskExecutors.executeParallel(new Runnable() {
        @Override
        public void run() {
          try {
            // The previous map is kept so that entries that have left the screen can be reset.
            ConcurrentHashMap<String, PromotionJsonLoader> previousScreenElements = visibleElements;

            loadedKeys.clear();

            // Load new promotion to visible elements and make elements invisible
            if (elements.size() > 0) {
              // With no elements at all, the old map is kept.
              visibleElements = filterElementsByScreen(ElementStateTracker.this, screenName);
            }
            // An entry that has left the screen drops its id flag, and a set name flag turns into
            // isSelected, as in the visibility callback.
            for (String key : previousScreenElements.keySet()) {
              PromotionJsonLoader element = elements.get(key);
              if (element != null && !visibleElements.containsKey(key)) {
                if (element.nameSet) {
                  element.nameSet = false;
                  element.isSelected = true;
                }
                element.idSet = false;
              }
            }

            currentScreen = screenName;
          } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
          }
        }
      });
    }
  }

  /**
   * Goes through visible entries whose updated flag is set and resolves each one natively in the
   * current activity. It returns the first one whose view is the touched view or is matched
   * through isDescendantOf, and returns null as soon as the referent is cleared.
   */
  public static PromotionJsonLoader findElementForView(ElementStateTracker self, WeakReference reference) {
    for (PromotionJsonLoader element : self.visibleElements.values()) {
      if (reference.get() == null) {
        return null;
      }
      if (!element.updated) {
        continue;
      }
      ViewElementRef view = PromotionLoaderUtil.findElement(new WeakReference<Activity>(AppInspector.getInstance().findCurrentActivity()), element.promotion, false, true);
      if (view != null && view.ready && view.getView() != null && reference.get() != null
          && (view.getView().equals(reference.get()) || WindowViewUtils.isDescendantOf(new WeakReference<View>(view.getView()), reference))) {
        return element;
      }
    }
    return null;
  }

  /**
   * Keeps entries that have a capture task and either ignore the screen, name this screen, or name
   * no screen. For "cart": "cart" and "" are kept, "home" is dropped unless ignoreScreen is set,
   * and entries without a task are always dropped.
   */
  public static ConcurrentHashMap filterElementsByScreen(ElementStateTracker self, String screenName) {
    ConcurrentHashMap filteredList = new ConcurrentHashMap<>();

    for (String elementId : self.elements.keySet()) {
      PromotionJsonLoader installed = self.elements.get(elementId);
      if (installed == null) continue;

      ElementInfo promotion = installed.promotion;

      CaptureTask task = promotion.captureTask;
      if (task == null) continue;

      String elementScreen = task.currentView;
      ScreenIgnoreRules rules = promotion.ignoreRules;

      if(rules != null && rules.ignoreScreen) {
        filteredList.put(elementId, installed);
      } else
      if (elementScreen != null && elementScreen.equals(screenName)) {
        filteredList.put(elementId, installed);
      } else
      if (TextUtils.isEmpty(elementScreen)) {
        filteredList.put(elementId, installed);
      }
    }
    return filteredList;
  }

  @Override
  public void onScreenChanged(String screenName) {
  }

  @Override
  public void onScreenElementsVisibilityChanged(final HashMap<String, WMJsBridgeInterface.Visibility> visibilities) {
    TaskExecutors.executeParallel(new Runnable() {
      @Override
      public void run() {
        for (String elementId : visibilities.keySet()) {
          if (loadedKeys.contains(elementId) && visibilities.get(elementId) != null) {
            WMJsBridgeInterface.Visibility visibility = visibilities.get(elementId);

            PromotionJsonLoader element = elements.get(elementId);
            if (element == null) continue;

            if (visibility == WMJsBridgeInterface.Visibility.VISIBLE) {
              element.nameSet = true;
              element.idSet = true;
            } else if (visibility == WMJsBridgeInterface.Visibility.INVISIBLE) {
              element.idSet = true;
              if (element.nameSet) {
                element.isSelected = true;
              }
              element.nameSet = false;
            } else {
              loadedKeys.remove(elementId);
              if (element.nameSet) {
                element.isSelected = true;
              }
              element.nameSet = false;
              element.idSet = false;
            }
          }
        }
      }
    });
  }

  @Override
  public void onScreenElementClicked2(final String elementId) {
    TaskExecutors.executeParallel(new Runnable() {
      @Override
      public void run() {
        if (elementId != null && elements.containsKey(elementId)) {
          elements.get(elementId).isEnabled = true;
          elements.get(elementId).lastUpdated = System.currentTimeMillis();
          elements.get(elementId).isVisible = true;
        }
      }
    });
  }

  @Override
  public void onScreenCleared() {
  }

  /**
   * Clearing the flag and pendingUpdate stops StateUpdateTask from reposting, and the worker
   * thread is quit.
   */
  public void stop() {
    updateScheduled = false;
    if (stateScheduler != null) {
      stateScheduler.quitWorkerThread();
    }
    pendingUpdate = null;
  }
}
