/*
 * Process-wide touch mapper that becomes the touch listener of views in walked hierarchies,
 * notifies registered interceptors on touch-down, then forwards each event to the listener the
 * view had before. walkViews recurses from a root, attachListener saves the prior listener in a
 * view tag and installs this object on the main thread, and onTouch chains to the saved listener
 * unless an interceptor returned true. A bounded queue of recent event keys drops repeated
 * handling of the same event. Idle pagers schedule a view transition 100 ms later.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import abbi.io.abbisdk.jsbridge.JsBridge;

import fr.minetor.pro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class ViewMapperTouchListener implements View.OnTouchListener, ViewPager.OnPageChangeListener {
    /**
     * Created lazily by getInstance with double-checked locking on LOCK; volatile so other threads
     * see a fully constructed instance.
     */
    public volatile static ViewMapperTouchListener instance;
    public final static Object LOCK = new Object();

    /**
     * Held weakly so registration does not keep interceptors alive; cleared references are skipped
     * when dispatching.
     */
    public ArrayList<WeakReference<TouchInterceptor>> listeners = new ArrayList<>();
    public final BackgroundWorker logger = new BackgroundWorker("ViewsMapper");
    /**
     * Holds at most 20 keys; when full the oldest is dropped first, so duplicates are caught only
     * among recent events.
     */
    public Queue<String> recentEventKeys = new ArrayBlockingQueue<>(20);
    /**
     * Set by walkViews when a visible WebView is found in debug mode; reset by the capture
     * runnable before each walk.
     */
    public volatile boolean hasWebView = false;

    /**
     * Returning true stops the event reaching the view's original listener; with several
     * interceptors the last non-null one's answer counts.
     */
    public interface TouchInterceptor {
        boolean onViewTouched(View view, int x, int y, boolean isTouchDown);
    }

    public static ViewMapperTouchListener getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ViewMapperTouchListener();
                }
            }
        }
        return instance;
    }

    /**
     * The key uses only the event time, so onTouch then rejects this event for every view and
     * action sharing that time.
     */
    public void markIgnored(MotionEvent event) {
        final String ignoredKey = "IGNORE_" + event.getEventTime();

        if (!recentEventKeys.contains(ignoredKey)) {
            // offer fails only when the queue is full; the oldest key is evicted and the offer
            // retried.
            if (!recentEventKeys.offer(ignoredKey)) {
                recentEventKeys.poll();
                recentEventKeys.offer(ignoredKey);
            }
        }
    }

    public void addListener(TouchInterceptor listener) {
        if (listener != null) {
            try {
                for (WeakReference<TouchInterceptor> ref : listeners) {
                    if (ref.get() != null && ref.get().equals(listener)) {
                        return;
                    }
                }

                listeners.add(new WeakReference<>(listener));
            } catch (Exception ignored) {}
        }
    }

    public void removeListener(TouchInterceptor listener) {
        try {
            for (WeakReference<TouchInterceptor> ref : listeners) {
                if (ref.get() != null && ref.get().equals(listener)) {
                    // The loop breaks right after removing, so iteration never continues over the
                    // modified list.
                    listeners.remove(ref);
                    break;
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Recursive walk. Subtrees tagged "SYNOTOR_VIEW" are skipped. WebViews get the listener but are
     * not descended into. The weak reference is checked again on each pass because the group may
     * be collected during the walk.
     */
    public final void walkViews(WeakReference<ViewGroup> wvg, int isOnDialogint) {
        try {
            if (wvg.get() == null || wvg.get().getTag() != null && wvg.get().getTag() instanceof String && wvg.get().getTag().equals("SYNOTOR_VIEW")) {
                return;
            }

            for (int i = 0; wvg.get() != null && i < wvg.get().getChildCount(); i++) {
                View v = wvg.get().getChildAt(i);

                if (v instanceof ViewGroup) {
                    ViewGroup vg;

                    if (v instanceof WebView) {

                        // Only debug mode hands the WebView to the JS bridge; the touch listener
                        // is attached either way.
                        if (AuthCache.debugEnabled) {
                            // The WebView and up to five of its ancestors below the decor view must be visible
                            boolean visible = v.getVisibility() == View.VISIBLE && !(v.getAlpha() <= 0.3f);

                            if (visible) {
                                View pv = (View) v.getParent();
                                int count = 0;

                                // Stops at the first ancestor whose class name contains DecorView;
                                // alpha of 0.3 or less counts as hidden, so a parent at 0.25
                                // blocks registration.
                                while (count < 5 && pv != null && !pv.getClass().getName().contains("DecorView")) {
                                    visible = pv.getVisibility() == View.VISIBLE && !(pv.getAlpha() <= 0.3f);
                                    if (!visible) {
                                        break;
                                    }

                                    pv = (View) pv.getParent();
                                    count++;
                                }
                            }

                            if (visible) {
                                JsBridge.INSTANCE.setWebView((WebView) v);
                                hasWebView = true;
                            }
                        }


                        attachListener(v, isOnDialogint);

                        continue;
                    } else if (v instanceof ViewPager) {
                        ViewPager vp = (ViewPager) v;
                        // Lets an idle pager trigger a delayed view transition; called on each
                        // walk that reaches the pager.
                        vp.addOnPageChangeListener(this);

                        vg = (ViewGroup) v;
                    } else {
                        vg = (ViewGroup) v;
                    }

                    walkViews(new WeakReference<>(vg), isOnDialogint);

                    continue;
                }

                // Leaf views get the listener; ViewGroups other than WebViews only have their
                // children walked.
                attachListener(v, isOnDialogint);
            }

        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    /**
     * View id, or toString when there is no id, plus event time and action; id 42, time 1000 and
     * ACTION_DOWN give "42_1000_0".
     */
    public final String buildEventKey(View view, MotionEvent event) {
        final String viewId;

        if (view.getId() != View.NO_ID) {
            viewId = String.valueOf(view.getId());
        } else {
            viewId = view.toString();
        }

        return viewId + "_" + event.getEventTime() + "_" + event.getAction();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean interceptorResponse = false;
        Object listener = null;

        try {
            listener = v.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch);
            final String eventKey = buildEventKey(v, event);
            final String ignoredKey = "IGNORE_" + event.getEventTime();

            // Check if this event was already processed
            if (recentEventKeys.contains(eventKey) || recentEventKeys.contains(ignoredKey)) {
                // A repeated key or an ignored event time returns false without reaching
                // interceptors or the original listener.
                return interceptorResponse;
            } else if (!recentEventKeys.offer(eventKey)) {
                recentEventKeys.poll();
                recentEventKeys.offer(eventKey);
            }

            // Interceptors see only ACTION_DOWN, with view-local coordinates truncated to int.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                for (WeakReference<TouchInterceptor> ref : listeners) {
                    try {
                        if (ref.get() != null) {
                            interceptorResponse = ref.get().onViewTouched(v, (int) event.getX(), (int) event.getY(), true);
                        }
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
            return interceptorResponse;
        }

        try {
            // The saved listener runs only if no interceptor returned true and it is not this
            // object, which prevents self-recursion.
            if (!interceptorResponse && listener instanceof View.OnTouchListener && listener != this) {
                return ((View.OnTouchListener) listener).onTouch(v, event);

            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }

        return interceptorResponse;
    }

    public final void attachListener(View v, int isOnDialogint) {
        // SYNOTOR_VIEW-tagged views are left alone, matching the subtree skip in walkViews.
        if (v != null && v.getTag() != null && v.getTag() instanceof String && v.getTag().equals("SYNOTOR_VIEW")) {
            return;
        }

        View.OnTouchListener existingListener = WindowViewUtils.getOnTouchListener(v);
        // Views already wired are skipped so a rewalk does not replace the saved original listener
        // with this one.
        if (existingListener != null && existingListener.equals(this)) {
            return;
        }

        final WeakReference<View> viewRef = new WeakReference<>(v);

        // Tagging and listener swap are posted to the main thread because walks run on the worker;
        // the view is held weakly until then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (viewRef.get() != null) {
                        viewRef.get().setTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog, isOnDialogint);

                        View.OnTouchListener existingListener = WindowViewUtils.getOnTouchListener(viewRef.get());
                        // Checked again here because the listener can change between the
                        // worker-side check and this main-thread run.
                        if (existingListener != null && existingListener != ViewMapperTouchListener.this) {
                            viewRef.get().setTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch, existingListener);
                        }

                        WindowViewUtils.setOnTouchListenerCompat(viewRef.get(), ViewMapperTouchListener.this);
                    }
                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                }
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Only the idle state schedules the refresh, so one transition follows each settled swipe,
        // 100 ms later.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            TaskExecutors.executeDelayed(new DelayedRefreshRunnable(), 100L);
        }
    }
}
