/*
 * Adapts a JsBridge element result to a ViewMapper.ViewMapperCallback. On success, only the
 * bridge's descriptor is copied into a fresh CaptureTask, which gets the activity's class name and
 * the current view before onFound. A result without a descriptor calls neither callback. A failure
 * goes straight to onFailed.
 */
package abbi.io.abbisdk;

import android.app.Activity;

import abbi.io.abbisdk.api.ApiManager;
import abbi.io.abbisdk.jsbridge.JsBridge;

public class ViewMapperListener implements JsBridge.ElementResultListener {

    public final Activity activity;
    public final ViewMapper.ViewMapperCallback callback;

    public ViewMapperListener(Activity activity, ViewMapper.ViewMapperCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onSuccess(ElementInfo elementInfo) {
        if (elementInfo != null && elementInfo.captureTask != null && elementInfo.captureTask.descriptor != null) {
            CaptureTask captureTask = new CaptureTask();
            captureTask.descriptor = elementInfo.captureTask.descriptor;
            if (activity != null) {
                String className = activity.getClass().getCanonicalName();
                if (className == null) {
                    className = activity.getClass().getName();
                }
                captureTask.activityName = className;
            }
            // Set even when activity is null, in which case activityName is left unset.
            captureTask.currentView = ApiManager.getInstance().getCurrentView();
            if (callback != null) callback.onFound(captureTask);
        }
    }

    @Override
    public void onFailure() {
        if (callback != null) callback.onFailed();
    }
}
