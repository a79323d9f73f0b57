/*
 * Registers itself with the Application as soon as it is constructed and forwards every activity
 * lifecycle callback to the listener held in _delegate. Each callback is dropped when no delegate
 * is set, so nothing is queued. The delegate can be assigned or swapped at any time after
 * construction.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityLifecycleProxy implements Application.ActivityLifecycleCallbacks
{
    public Application.ActivityLifecycleCallbacks _delegate;
    public ActivityLifecycleProxy(Application app)
    {
        // Registration happens before any caller can set _delegate, so early callbacks reach the
        // null checks below and are discarded.
        app.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        // Each callback reads _delegate fresh, so a delegate swapped between two callbacks
        // receives only the later ones.
        if(_delegate != null)
            _delegate.onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        if(_delegate != null)
            _delegate.onActivityDestroyed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {

        if(_delegate != null)
            _delegate.onActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {

        if(_delegate != null)
            _delegate.onActivityResumed(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        if(_delegate != null)
            _delegate.onActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityStarted(Activity activity) {

        if(_delegate != null)
            _delegate.onActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {

        if(_delegate != null)
            _delegate.onActivityStopped(activity);
    }
}
