/*
 * Sits between Android windows and their original Window.Callback: it installs itself as the
 * callback of root views and of the tracked activity's window, remembering each callback it
 * replaces, and forwards every callback event to one of those originals. Root views are kept in
 * entries, the activity's originals in callbacksByActivity, and activityRef names the current
 * activity; all three are public and shared by the methods below. activityRef should be set before
 * installCallback, since without an activity only root views are wrapped. Each event calls
 * resolveCallback afresh to pick its target.
 */
package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class WindowCallbackDelegate implements Window.Callback {

    public static final Object lock = new Object();

    /**
     * One entry per root view seen by wrapViews; entries are never removed here, and their weak
     * references may go empty.
     */
    public List<ViewEntry> entries = new ArrayList<>();

    /**
     * Starts empty, so until it is set resolution relies on entries alone and
     * findCallbackForActivity returns null.
     */
    public WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * Original activity window callbacks, keyed weakly by activity so a finished activity can be
     * collected.
     */
    public Map<WeakReference<Activity>, Window.Callback> callbacksByActivity = new HashMap<>();

    /**
     * Pairs a root view with the callback it had before wrapping, both held weakly.
     */
    public class ViewEntry {
        public WeakReference<View> view;
        public WeakReference<Window.Callback> callback;

        public ViewEntry(final View view) {
            this.view = new WeakReference<>(view);

            Window.Callback c = WindowViewUtils.getWindowCallback(view);
            // Never stores this delegate as the original, otherwise forwarding would call back
            // into itself and recurse.
            if (c != null && c.equals(WindowCallbackDelegate.this)) c = null;

            this.callback = new WeakReference<>(c);
        }

        public Window.Callback getCallback() {
            return callback != null ? callback.get() : null;
        }

        public View getView() {
            return view.get();
        }
    }

    /**
     * Scans every registered pair and keeps the last one whose activity matches activityRef; pairs
     * whose activity was collected are skipped, not removed. Returns null without a current
     * activity or a match.
     */
    public final Window.Callback findCallbackForActivity() {
        Window.Callback callback = null;
        Activity activity = activityRef.get();
        if (activity != null) {
            try {
                Iterator<Map.Entry<WeakReference<Activity>, Window.Callback>> iterator = callbacksByActivity.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<WeakReference<Activity>, Window.Callback> entry = iterator.next();
                    if (entry.getKey().get() != null && entry.getKey().get().equals(activity)) {
                        callback = entry.getValue();
                    }
                }
            } catch (Exception ex) {
                SynoTorLog.error(ex.getMessage());
            }
        }

        return callback;
    }

    /**
     * Takes over the callback of each root view not yet seen; views tagged "SYNOTOR_VIEW" are
     * skipped.
     */
    public final void wrapViews() {
        final List<View> views = (ArrayList<View>) WindowViewUtils.getRootViews();
        if (!views.isEmpty()) {
            for (final View v : views) {

                // we ignore our own views
                if (v.getTag() != null && v.getTag().equals("SYNOTOR_VIEW")) {
                    continue;
                }

                // we search for existing entries of this view
                boolean found = false;
                for (ViewEntry decorEntry : entries) {
                    if (decorEntry.getView() != null && decorEntry.getView().equals(v)) {
                        decorEntry.view = new WeakReference<>(v);
                        Window.Callback callback = WindowViewUtils.getWindowCallback(v);
                        // Only a callback other than this delegate replaces the stored original,
                        // so running wrapViews again after wrapping keeps the original.
                        if (callback != this) {
                            decorEntry.callback = new WeakReference<>(callback);
                        }
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    // we create a new entry for this view
                    ViewEntry entry = new ViewEntry(v);
                    // A view with no callback, or one already routed here, gets no entry.
                    if (entry.getCallback()==null || entry.getCallback()
                            == this) continue;
                    entries.add(entry);

                    // The entry is kept even when its class is excluded from wrapping;
                    // resolveCallback then ignores it through the same shouldWrap check.
                    if (shouldWrap(entry.getCallback().getClass().getCanonicalName())){
                        WindowViewUtils.setWindowCallback(v, this);
                    }
                }

            }
        }
    }

    /**
     * Wraps root views first, then the activity window. The original is registered before the
     * window's callback is replaced so resolveCallback can still reach it; a window already using
     * this delegate is left as is. Exceptions are logged and end the call.
     */
    public void installCallback() {
        try {
            wrapViews();
            if (activityRef.get() == null) return;
            if (activityRef.get().getWindow() != null) {
                Window.Callback callback = activityRef.get().getWindow().getCallback();
                if (callback != null && !callback.equals(this)) {
                    String canonicalName = callback.getClass().getCanonicalName();
                    if (shouldWrap(canonicalName)) {
                        registerCallback(activityRef.get(), callback);
                        activityRef.get().getWindow().setCallback(this);
                    }
                }
            }
        } catch (Exception ex) {
            SynoTorLog.error(ex.getMessage());
        }
    }

    /**
     * Each call adds a new key, since WeakReference compares by identity; registering the same
     * activity twice leaves two pairs, and the lookup keeps whichever comes last in HashMap order.
     */
    public final void registerCallback(Activity activity, Window.Callback callback) {
        try {
            callbacksByActivity.put(new WeakReference<>(activity), callback);
        }catch (Exception ex) {
            SynoTorLog.error(ex.getMessage());
        }
    }

    /**
     * canonicalName is null for anonymous classes, which are wrapped. Every class except the
     * single listed one is wrapped.
     */
    public final boolean shouldWrap(String canonicalName) {
        return canonicalName == null || !canonicalName.equals("com.workday.talklibrary.services.TalkAnywhereService.WindowCallbackWithTwoFingerSwipeDetectionDecorator");
    }

    /**
     * Chooses the original to forward an event to. If the activity's decor view has focus and is
     * the front root view, the activity's own original is used. Otherwise a missing or unfocused
     * front view is replaced by the activity's top decor view, and the first entry whose view
     * equals it, with a non-excluded callback, wins. Anything else, including an exception, falls
     * back to findCallbackForActivity, which may return null.
     */
    public final Window.Callback resolveCallback() {
        try {
            View topDecorView = WindowViewUtils.getFrontRootView();
            if (activityRef.get() != null && activityRef.get().getWindow() != null && activityRef.get().getWindow().peekDecorView() != null && activityRef.get().getWindow().peekDecorView().hasWindowFocus() && activityRef.get().getWindow().peekDecorView().equals(topDecorView)) {
                return findCallbackForActivity();
            }

             if (activityRef.get() != null && (topDecorView == null || !topDecorView.hasWindowFocus() )) {
                topDecorView = WindowViewUtils.findTopDecorView(activityRef.get(), true);
            }

            for (ViewEntry entry : entries) {
                final View v = entry.getView();

                if ((v instanceof ViewGroup)) {
                    final ViewGroup vg = (ViewGroup) v;
                    if (vg.getChildCount() != 0) {
                        if (vg.getChildCount() > 0) {
                            // A view group whose first child belongs to an activity is eligible
                            // only while that activity has window focus and its window is missing
                            // or active.
                            if (vg.getChildAt(0).getContext() instanceof Activity) {
                                Activity windowActivity = ((Activity) vg.getChildAt(0).getContext());
                                if (windowActivity.hasWindowFocus() && (windowActivity.getWindow() == null || windowActivity.getWindow().isActive())){
                                    // Activity is available, continue
                                } else {
                                    // Activity is not in a good state so we look for a suitable view
                                    continue;
                                }
                            }
                        }
                    } else {
                        // an empty view group has no content to dispatch to
                        continue;
                    }
                }

                if (v != null && entry.getCallback() != null && v.equals(topDecorView) && shouldWrap(entry.getCallback()
                        .getClass().getCanonicalName())) {
                    return entry.getCallback();
                }
            }
        } catch (Exception ex) {
            SynoTorLog.error(ex.getMessage());
        }

        return findCallbackForActivity();
    }

    @Override
    public boolean dispatchGenericMotionEvent(final MotionEvent event) {
        // Every forwarding method resolves the target per event; with none found, boolean methods
        // return false and view or action mode methods return null, so the event counts as
        // unhandled.
        final Window.Callback callback = resolveCallback();
        if (callback != null) return callback.dispatchGenericMotionEvent(event);
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        final Window.Callback callback = resolveCallback();
        if (callback != null) return callback.dispatchKeyEvent(event);
        return false;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(final KeyEvent event) {
        final Window.Callback callback = resolveCallback();
        if (callback != null) return callback.dispatchKeyShortcutEvent(event);
        return false;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(final AccessibilityEvent event) {
        final Window.Callback callback = resolveCallback();
        if (callback != null) return callback.dispatchPopulateAccessibilityEvent(event);
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        final Window.Callback callback = resolveCallback();
        if (callback != null) return callback.dispatchTouchEvent(event);
        return false;
    }

    @Override
    public boolean dispatchTrackballEvent(final MotionEvent event) {
        final Window.Callback callback = resolveCallback();
        if (callback != null) return callback.dispatchTrackballEvent(event);
        return false;
    }

    @Override
    public void onActionModeFinished(final ActionMode mode) {
        final Window.Callback callback = resolveCallback();
        if (callback != null) callback.onActionModeFinished(mode);
    }

    @Override
    public void onActionModeStarted(final ActionMode mode) {
        final Window.Callback callback = resolveCallback();
        if (callback != null) callback.onActionModeStarted(mode);
    }

    @Override
    public void onAttachedToWindow() {
        final Window.Callback callback = resolveCallback();
        if (callback != null) callback.onAttachedToWindow();
    }

    @Override
    public void onContentChanged() {
        final Window.Callback callback = resolveCallback();
        if (callback != null) callback.onContentChanged();
    }

    @Override
    public boolean onCreatePanelMenu(final int featureId, final Menu menu) {
        final Window.Callback callback = resolveCallback();
        if (callback != null) return callback.onCreatePanelMenu(featureId, menu);
        return false;
    }

    @Override
    public View onCreatePanelView(final int featureId) {
        final Window.Callback callback = resolveCallback();
        if (callback != null) return callback.onCreatePanelView(featureId);
        return null;
    }

    @Override
    public void onDetachedFromWindow() {
        final Window.Callback callback = resolveCallback();
        if (callback != null) callback.onDetachedFromWindow();
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        final Window.Callback callback = resolveCallback();
        if (callback != null) return callback.onMenuItemSelected(featureId, item);
        return false;
    }

    @Override
    public boolean onMenuOpened(final int featureId, final Menu menu) {
        final Window.Callback callback = resolveCallback();
        if (callback != null) return callback.onMenuOpened(featureId, menu);
        return false;
    }

    @Override
    public void onPanelClosed(final int featureId, final Menu menu) {
        final Window.Callback callback = resolveCallback();
        if (callback != null) callback.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(final int featureId, final View view, final Menu menu) {
        final Window.Callback callback = resolveCallback();
        if (callback != null) return callback.onPreparePanel(featureId, view, menu);
        return false;
    }

    @Override
    public boolean onSearchRequested() {
        final Window.Callback callback = resolveCallback();
        if (callback != null) return callback.onSearchRequested();
        return false;
    }

    /**
     * Overload the platform calls from API 23 (M) on.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public boolean onSearchRequested(final SearchEvent searchEvent) {
        final Window.Callback callback = resolveCallback();
        if (callback != null) return callback.onSearchRequested(searchEvent);
        return false;
    }

    @Override
    public void onWindowAttributesChanged(final WindowManager.LayoutParams attrs) {
        final Window.Callback callback = resolveCallback();
        if (callback != null) callback.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        // The only forwarding method that guards the original's call: an exception from it is
        // logged instead of propagated.
        try {
            final Window.Callback callback = resolveCallback();
            if (callback != null) callback.onWindowFocusChanged(hasFocus);
        } catch (Exception ex) {
            SynoTorLog.error("failed to handle with onWindowFocusChanged " + ex.getMessage());
        }
    }

    @Override
    public ActionMode onWindowStartingActionMode(final ActionMode.Callback callback) {
        final Window.Callback c = resolveCallback();
        if (c != null) return c.onWindowStartingActionMode(callback);
        return null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public ActionMode onWindowStartingActionMode(final ActionMode.Callback callback, final int mode) {
        final Window.Callback c = resolveCallback();
        if (c != null) return c.onWindowStartingActionMode(callback, mode);
        return null;
    }
}
