/*
 * Forwards a view's layout changes to the screen capture machinery and to an owning
 * ActivityListener. notifyChanged queues a capture of the current activity's views on the logger's
 * worker thread, schedules a full activity capture two seconds later when debugging is enabled,
 * and then tells the owner about a view transition. The constructor registers the given touch
 * interceptor with the shared ViewMapperTouchListener.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

import java.lang.ref.WeakReference;

public class LayoutChangeWatcher implements View.OnLayoutChangeListener {
    public Point lastSize;
    /**
     * Held weakly so the watcher does not keep its owner alive; notifyChanged skips the callback
     * once the owner has been collected.
     */
    public WeakReference<ActivityListener> owner;

    public void notifyChanged() {
        ViewMapperTouchListener viewMapper = ViewMapperTouchListener.getInstance();
        Activity activity = AppInspector.getInstance().findCurrentActivity();
        if (activity != null) {
            viewMapper.logger.runOnWorkerThread(new ActivityViewCaptureRunnable(viewMapper, activity, false));
        }

        if (AuthCache.debugEnabled) {
            viewMapper.logger.runOnWorkerThreadDelayed(new ActivityCaptureRunnable(viewMapper, activity), 2000);
        }

        ActivityListener listener = owner.get();
        if (listener != null) {
            listener.onViewTransition();
        }
    }

    public LayoutChangeWatcher(ViewMapperTouchListener.TouchInterceptor tickle, ActivityListener listener) {
        this.owner = new WeakReference<>(listener);
        ViewMapperTouchListener
                .getInstance()
                .addListener(tickle);
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Change in width and in height between the old and new bounds; for example, a width going
        // from 1080 to 1000 gives dx = -80.
        int dx = (right - left) - (oldRight - oldLeft);
        int dy = (bottom - top) - (oldBottom - oldTop);
        // Errors are logged here, so they never escape the layout callback.
        try {

            if (lastSize != null && (dx == 0 || dy == 0 || dx != lastSize.x || dy!= lastSize.y)) {
                notifyChanged();
            }
        } catch (Exception err) {
            SynoTorLog.error("error: %s", err.getMessage());
        }
    }
}
