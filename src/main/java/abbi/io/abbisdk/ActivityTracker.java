/*
 * Hooks one shared WindowCallback into the window of each starting activity and reacts to view
 * transitions. When an activity starts, the callback is pointed at it, or at an ActivityGroup's
 * current child. The window's existing callback is handed to the wrapper when shouldWrap allows
 * it, and the decor view is recorded before the window callback is replaced. Then a view capture
 * is queued on the mapper's worker thread and the layout watcher is attached to the decor view. On
 * a view transition, a transition event is sent and the callback is reinstalled when the user data
 * asks for it.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;

import android.app.Activity;
import android.app.ActivityGroup;
import android.view.View;

import java.lang.ref.WeakReference;

public class ActivityTracker implements ActivityListener {
    /**
     * When false, onActivityStarting only logs and returns, and no hook is installed.
     */
    public boolean enabled = true;
    public WindowCallback windowCallback;

    public ActivityTracker() {
        windowCallback = new WindowCallback(this);
    }

    public void onActivityStarting(Activity currentActivity) {
        String currentActivityName = currentActivity.getClass().getCanonicalName();
        if (!enabled) {
            SynoTorLog.verbose("activityStarting() tracking for %s disabled.", new Object[]{currentActivityName});
            return;
        }
        if (this.windowCallback != null) {
            try {
                WindowCallback cb = this.windowCallback;
                Activity activity = currentActivity;
                // An ActivityGroup hosts child activities, so the child in front takes the group's
                // place when it exists.
                if (currentActivity instanceof ActivityGroup) {
                    ActivityGroup actGroup = (ActivityGroup)activity;
                    if (actGroup.getCurrentActivity() != null) {
                        activity = actGroup.getCurrentActivity();
                    }
                }

                // Held weakly so the callback does not keep a finished activity alive.
                cb.activityRef = new WeakReference<>(activity);

                // Double-checked: the unlocked test skips the lock when cb is already installed,
                // and the test is repeated under WindowCallbackDelegate.lock so two threads cannot
                // both wrap the same window.
                if (activity.getWindow() != null &&
                        (activity.getWindow().getCallback() == null ||
                                !activity.getWindow().getCallback().equals(cb))) {
                    synchronized (WindowCallbackDelegate.lock) {
                        if (activity.getWindow().getCallback() == null ||
                                !activity.getWindow().getCallback().equals(cb)) {
                            if (cb.shouldWrap(activity.getWindow().getCallback().getClass()
                                    .getCanonicalName())) {
                                cb.registerCallback(activity, activity.getWindow().getCallback());
                            }

                            // peekDecorView returns null while the decor is not yet created, and
                            // then the window keeps its current callback.
                            View rootView = activity.getWindow().peekDecorView();
                            if (rootView != null) {
                                cb.entries.add(cb.new ViewEntry(rootView));
                                activity.getWindow().setCallback(cb);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                SynoTorLog.error("failed to start " + ex.getMessage());
            }

            // Runs even when the wrapping above threw; the screen size is stored only the first
            // time.
            LayoutChangeWatcher cb = this.windowCallback.layoutListener;
            if (cb.lastSize == null) {
                cb.lastSize = WindowViewUtils.getScreenSize();
            }

            // Uses currentActivity itself, not the ActivityGroup child chosen above.
            final View decorView = WindowViewUtils.getDecorView(currentActivity);

            if (decorView != null) {
                ViewMapperTouchListener viewMapper = ViewMapperTouchListener.getInstance();
                viewMapper.logger.runOnWorkerThread(new ActivityViewCaptureRunnable(viewMapper, currentActivity, true));
                decorView.addOnLayoutChangeListener(cb);
            }
        }
        SynoTorLog.verbose("activityStarting() called for %s", new Object[]{currentActivityName});
    }

    @Override
    public void onViewTransition() {
        try {
            final Activity activity = AppInspector.getInstance().findCurrentActivity();
            if (activity == null) {
                SynoTorLog.warn("couldn't find instance of current activity. UI won't be updated.");
                return;
            } else {
                // track view transition
                ApiManager.getInstance().sendViewTransition();
                if (UserData.getInstance().hasTrackActivityCallback() && this.windowCallback != null) {
                    this.windowCallback.installCallback();
                }
            }
        } catch (Exception ex) {
            SynoTorLog.error("something went wrong. error: %s", new Object[]{ex.getMessage()});
        }
    }
}
