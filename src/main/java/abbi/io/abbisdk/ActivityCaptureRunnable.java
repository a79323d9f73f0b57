/*
 * Deferred task that, for a non-null activity, queues a view-tree walk of that activity on the
 * mapper's worker thread, always rooted at the top decor view rather than the activity's own
 * decor.
 */
package abbi.io.abbisdk;

import android.app.Activity;

public class ActivityCaptureRunnable implements Runnable {
    public final ViewMapperTouchListener mapper;
    public final Activity activity;

    public ActivityCaptureRunnable(ViewMapperTouchListener mapper, Activity activity) {
        this.mapper = mapper;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity != null) {
            mapper.logger.runOnWorkerThread(new ActivityViewCaptureRunnable(mapper, activity, false));
        }
    }
}
