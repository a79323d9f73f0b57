/*
 * Wraps an activity's window callback to observe its events and feed SDK tracking before passing
 * each event on. Touches go first to every registered global touch listener and to the slop
 * tracker. Mapped-view touches become tab or list transitions and element-state updates. While the
 * SDK is started, the back key, panel preparation and focus gains report view transitions, and the
 * back key may dismiss an open panel or shoutout and is then consumed. detachFromActivity restores
 * the saved view callbacks and the activity's window callback, and removes the layout listener.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

import abbi.io.abbisdk.api.ApiManager;

/**
 * Wraps a window callback and performs SDK functionality on the callback's events.
 */


public class WindowCallback extends WindowCallbackDelegate implements ViewMapperTouchListener.TouchInterceptor {
    /**
     * Created in the constructor with this callback; notified when the window loses focus and
     * removed from the decor view on detach.
     */
    public LayoutChangeWatcher layoutListener;

    /**
     * Sees every touch event dispatched to the window.
     */
    public final TouchSlopTracker touchRecorder = new TouchSlopTracker();


    @Override
    public boolean onViewTouched(View view, int viewId, int eventType, boolean isTouchStart) {
        SynoTorLog.debug("on mapped view touch");
        /* receives the touched view */
        WeakReference<View> v = new WeakReference<>(view);
        try {
            // A pager reports its current page index and an adapter view its selected position,
            // which is -1 when nothing is selected.
            if (v.get() instanceof ViewPager) {
                int myPosition = ((ViewPager) v.get()).getCurrentItem();
                ApiManager.getInstance().sendTabbedViewTransition(myPosition);
            } else if (v.get() instanceof AdapterView) {
                int position = ((AdapterView) v.get()).getSelectedItemPosition();
                ApiManager.getInstance().sendListViewTransition(position);
            }
            ElementStateTracker elementStateTracker = ElementStateTracker.getInstance();
            // Element-state work runs only when elements are visible, on a parallel executor,
            // holding the view only weakly so the task does not keep it alive.
            if (elementStateTracker.visibleElements.size() > 0 && v.get() != null) {
                TaskExecutors.executeParallel(new InteractionStateUpdater(elementStateTracker, v, viewId, eventType));
            }
        } catch (Exception e) {
            SynoTorLog.error("onMappedViewTouch() exception at: %s", e.getMessage());
        }
        // Always false, so the touch is never consumed here.
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean handled = false;

        // Only a back-key release while the SDK is started is considered; presses and other keys
        // pass straight to the wrapped callback.
        if (AppInspector.getInstance().started && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // Because of short-circuiting, dismissPanelIfOpen is called only when the state check
            // passes and a state exists; a dismissed panel consumes the key.
            boolean isPresentedK5 = SessionStateHolder.getInstance().isNotK5State() && SessionStateHolder.getInstance().state != null && SessionStateHolder.getInstance().state.dismissPanelIfOpen();

            if (isPresentedK5) {
                handled = true;
            } else {
                ApiManager.getInstance().sendViewTransition();

                boolean isPresentedShoutout = PromotionManager2.getInstance().currentShoutout != null;

                if (isPresentedShoutout) {
                    EventBroadcaster.instance.broadcastEvent("synotor.sdk.BACK_BUTTON_PRESSED", null);
                    handled = true;
                }
            }
        }

        // A handled key never reaches the wrapped callback, so the app does not see that back
        // press.
        return handled || super.dispatchKeyEvent(event);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        TouchEventDispatcher dispatcher = TouchEventDispatcher.getInstance();
        try {
            // An exception in one listener ends the loop for the rest, but the tracker and the
            // wrapped callback still get the event because each step has its own try.
            for (TouchEventDispatcher.TouchListener listener : dispatcher.listeners) {
                if (listener != null) {
                    listener.onGlobalTouch(event);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
        try {
            touchRecorder.handleTouchEvent(event);
        } catch (Exception e) {
            SynoTorLog.error("dispatchTouchEvent() exception at: %s", e.getMessage());
        }
        // The wrapped callback decides the return value; observing never consumes the touch.
        return super.dispatchTouchEvent(event);
    }


    public void detachFromActivity(Activity activity) {


        try {
            // restore views callbacks
            for (ViewEntry entry : entries) {
                // Restores each saved view callback whose view and callback still exist, then
                // clears the list so a second detach restores nothing.
                if (entry.getView() != null && entry.getCallback() != null) {
                    WindowViewUtils.setWindowCallback(entry.getView(), entry.getCallback());
                }
            }

            // clear views callbacks list
            entries.clear();

            // The window callback is replaced only if this object is still installed; any other
            // callback is left in place.
            if (activity.getWindow().getCallback() != null && activity.getWindow().getCallback().equals(this)) {
                activity.getWindow().setCallback(findCallbackForActivity());
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }

        // remove the layout listener from the activity's view
        LayoutChangeWatcher listener = this.layoutListener;
        // Runs outside the try, so the layout listener is removed even if restoring callbacks
        // failed.
        View view = WindowViewUtils.getDecorView(activity);
        if (view != null) {
            view.removeOnLayoutChangeListener(listener);
        }

    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        if (AppInspector.getInstance().started) {
            // Preparing a panel, such as an options menu, counts as a view transition.
            ApiManager.getInstance().sendViewTransition();
        }

        return super.onPreparePanel(featureId, view, menu);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The wrapped callback sees the change first.
        super.onWindowFocusChanged(hasFocus);
        SynoTorLog.debug("on window focus");
        if (!hasFocus) {
            // Losing focus notifies the layout watcher instead of sending a transition.
            layoutListener.notifyChanged();
        } else {
            if (AppInspector.getInstance().started) {
                ApiManager.getInstance().sendViewTransition();
            }
        }
        // notify touch listeners
        if (AppInspector.getInstance().findCurrentActivity() != null) {
            // Listeners hear the new focus as a visibility change only while a current activity
            // exists.
            TouchEventDispatcher dispatcher = TouchEventDispatcher.getInstance();
            try {
                for (TouchEventDispatcher.TouchListener listener : dispatcher.listeners) {
                    if (listener != null) {
                        listener.onVisibilityChanged(hasFocus);
                    }
                }
            } catch (Exception e) {
                SynoTorLog.error(e.getMessage());
            }
        }
    }

    public WindowCallback(ActivityListener listener) {
        // layout listener init
        layoutListener = new LayoutChangeWatcher(this, listener);
    }

}
