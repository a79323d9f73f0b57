/*
 * Detects the soft keyboard showing or hiding by measuring how far an activity's visible display
 * frame falls short of its root view height, and reports each decided change to a
 * KeyboardToggleListener on the main thread. addListener builds one instance per toggle listener,
 * keeps it in a static map and hooks it onto a content view's global layout events; removeListener
 * unhooks it and forgets it. Each layout pass is evaluated on a serial background executor. That
 * pass updates keyboardHeight, minKeyboardHeight and lastLayoutTime, which are static and shared
 * by every instance. Static helpers also hide the keyboard directly through the
 * InputMethodManager.
 */
package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(16)
public class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Smallest height gap seen by any instance, or -1 before the first measurement; a gap equal to
     * it does not count as a change.
     */
    public static int minKeyboardHeight = -1;
    public float density = 1;
    public WeakReference<View> watchedView;
    /**
     * Gap measured on the previous layout pass, or -1 before the first one; it is compared with
     * the next measurement and then overwritten on every pass.
     */
    public int baseHeight = -1;
    /**
     * Set after a notification caused by the gap repeating, so later identical passes stay silent
     * until the gap really changes.
     */
    public boolean ignoreChanges = false;
    public KeyboardToggleListener listener;
    /**
     * Last state reported; it is null until the first layout pass, so that first pass always
     * triggers a notification.
     */
    public AtomicBoolean isOpenState = null;
    public static int keyboardHeight; // Last keyboard height update, regardless of its visibility.

    public interface KeyboardToggleListener {
        void onToggleSoftKeyboard(boolean keyboardIsShown);
    }

    /**
     * A gap that repeats the previous pass only triggers a notification if that pass was less than
     * 1000 ms ago.
     */
    public static long lastLayoutTime = System.currentTimeMillis();
    public static HashMap<KeyboardToggleListener, KeyboardVisibilityListener> listeners = new HashMap<>();

    /**
     * Clearing listener first means a callback already posted to the main thread finds null and
     * does nothing. Unhooking goes through the watched view's tree observer and is skipped if that
     * view has been collected; listeners that were never added are ignored.
     */
    public static void removeListener(KeyboardToggleListener listener) {
        SynoTorLog.debug("KeyboardUtils() remove - KeyboardToggleListener");
        if (listeners.containsKey(listener)) {
            KeyboardVisibilityListener keyboardVisibilityListener = listeners.get(listener);
            SynoTorLog.debug("KeyboardUtils() remove - removeListener");
            keyboardVisibilityListener.listener = null;
            if (keyboardVisibilityListener.watchedView != null && keyboardVisibilityListener.watchedView.get() != null
                    && keyboardVisibilityListener.watchedView.get().getViewTreeObserver() != null) {
                keyboardVisibilityListener.watchedView.get().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardVisibilityListener);
            }
            listeners.remove(listener);
        }
    }

    public static void forceCloseKeyboard(View view) {
        try {
            // forces close keyboard
            InputMethodManager mgr = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mgr != null) {
                mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            SynoTorLog.error("forceCloseKeyboard " + e.getMessage());
        }
    }

    public static void addListener(WeakReference<Activity> activity, KeyboardToggleListener listener) {
        SynoTorLog.debug("KeyboardUtils() add - KeyboardToggleListener");
        // Dropping any earlier instance for the same listener keeps one layout hook per listener;
        // if the activity is already gone, nothing new is registered.
        removeListener(listener);
        if (activity.get() != null) {
            listeners.put(listener, new KeyboardVisibilityListener(activity.get(), listener));
        }
    }

    public static void hideKeyboard() {
        // Posted to the main thread, where view focus and the InputMethodManager are used.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = AppInspector.getInstance().findCurrentActivity();
                    if (activity != null) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        View view = activity.getCurrentFocus();
                        // With nothing focused, a fresh View created for the activity supplies the
                        // window token passed to the input manager.
                        if (view == null)
                            view = new View(activity);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                } catch (Exception e) {
                    SynoTorLog.error("forceCloseKeyboard " + e.getMessage());
                }
            }

        });
    }

    public KeyboardVisibilityListener(Activity context, final KeyboardToggleListener listener) {

        this.listener = listener;

        // The front window root is used by default; when a popup window is on top and at least two
        // roots exist, the second to last root is taken so the window below the popup is measured.
        View rootView = WindowViewUtils.getFrontRootView();
        if (WindowViewUtils.hasPopupRoot()) {
            ArrayList<View> rootViews = (ArrayList<View>) WindowViewUtils.getRootViews();
            if (rootViews.size() > 1) {

                rootView = rootViews.get(rootViews.size() - 2);
            }
        }
        ViewGroup content = WindowViewUtils.getContentViewOrSelf(rootView);

        // Fall back to the activity's own decor view and its android.R.id.content container.
        if (content == null) {
            rootView = context.getWindow().peekDecorView();
            if (rootView != null) {
                content = (ViewGroup) rootView.findViewById(android.R.id.content);
            }
        }
        // With no content view or an empty one, nothing is registered and watchedView stays null.
        if (content != null && content.getChildCount() > 0) {
            watchedView = new WeakReference<>(content.getChildAt(0));
            if (content.getViewTreeObserver() != null) {
                content.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
            // Density turns the pixel gap into dp for the 200 dp open threshold below.
            this.density = context.getResources().getDisplayMetrics().density;
        }
    }

    @Override
    public void onGlobalLayout() {
        TaskExecutors.executeSerial(new Runnable() {
            @Override
            public synchronized void run() {
                try {
                    if (watchedView != null && watchedView.get() != null) {
                        Rect r = ViewHelper2.displayFrame(watchedView.get());
                        // Gap = root view height minus visible frame height. Example: a root of
                        // 1920 px with a visible frame of 1080 px gives 840 px; at density 3 that
                        // is 280 dp, above 200, so the keyboard counts as open.
                        keyboardHeight = KeyboardVisibilityListener.this.watchedView.get().getRootView().getHeight()
                                - (r.bottom - r.top);

                        if (baseHeight == -1) {
                            baseHeight = keyboardHeight;
                        }
                        // minKeyboardHeight only ever shrinks; gaps of 840 then 63 leave it at 63.
                        if (minKeyboardHeight == -1 || keyboardHeight < minKeyboardHeight) {
                            minKeyboardHeight = keyboardHeight;
                        }
                    }

                    // When watchedView is null or collected, this reuses whatever static
                    // keyboardHeight the last measurement left.
                    boolean isOpen = keyboardHeight / density > 200;
                    // A change means the gap differs both from the previous pass and from the
                    // smallest gap ever seen.
                    boolean heightChanged = keyboardHeight != baseHeight && keyboardHeight != minKeyboardHeight;
                    if (heightChanged) {
                        ignoreChanges = false;
                    }
                    // Since baseHeight is overwritten on every pass, this is true when the gap
                    // repeats the previous pass within one second and no repeat notification has
                    // been sent since the last change.
                    boolean heightReturnedToDefault = keyboardHeight == baseHeight && !ignoreChanges
                            && System.currentTimeMillis() - lastLayoutTime < 1000;
                    if (isOpenState == null || isOpenState.get() != isOpen || heightChanged || heightReturnedToDefault) {
                        if (isOpenState == null) {
                            isOpenState = new AtomicBoolean(isOpen);
                        } else {
                            isOpenState.set(isOpen);
                        }

                        // State is decided on the executor, but the listener is always called on
                        // the main thread, reading isOpenState as it stands when the post runs.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (listener != null && isOpenState != null) {
                                        listener.onToggleSoftKeyboard(isOpenState.get());
                                    }
                                } catch (Exception e) {
                                    SynoTorLog.error("failed to call to onToggleSoftKeyboard " + e.getMessage());
                                }
                            }
                        });
                    }
                    // Set after the notify check so the repeat itself is reported once, and
                    // further repeats stay silent until heightChanged clears the flag.
                    if (heightReturnedToDefault) {
                        ignoreChanges = true;
                    }
                    baseHeight = keyboardHeight;
                    lastLayoutTime = System.currentTimeMillis();
                } catch (Exception ex) {
                    // make sure an exception in global layout will not crash the app.
                    SynoTorLog.error("failed to getWindowVisibleDisplayFrame " + ex.getMessage());
                }
            }
        });
    }
}
