/*
 * Walks an activity's view hierarchy so the shared touch mapper gets attached to its views, then
 * reports whether a visible WebView was found. hasWebView is reset before the walk, walkViews may
 * set it, and its final value is copied to the view tracker's includeUrl. The top window is walked
 * first, then any popup root with level 2.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import abbi.io.abbisdk.api.ApiManager;

import java.lang.ref.WeakReference;

public class ActivityViewCaptureRunnable implements Runnable {
    public final ViewMapperTouchListener mapper;
    public final Activity activity;
    /**
     * When true, the activity's own decor view replaces the top decor view as root, provided it is
     * non-null.
     */
    public final boolean useDialogRoot;

    public ActivityViewCaptureRunnable(ViewMapperTouchListener mapper, Activity activity, boolean useDialogRoot) {
        this.mapper = mapper;
        this.activity = activity;
        this.useDialogRoot = useDialogRoot;
    }

    @Override
    public void run() {
        try {
            mapper.hasWebView = false;

            if (WindowViewUtils.isActivityReady(activity)) {
                ViewGroup root = (ViewGroup) WindowViewUtils.findTopDecorView(activity, true);

                if (useDialogRoot) {
                    ViewGroup decor = WindowViewUtils.getDecorView(activity);

                    if (decor != null) {
                        root = decor;
                    }
                }

                if (root != null) {
                    // The level is stored on each view by attachListener: 1 for a root
                    // WindowViewUtils reports as small, 0 otherwise, and 2 for the popup root
                    // walked below.
                    int isOnDialogParent = WindowViewUtils.isSmallView(root) ? 1 : 0;

                    mapper.walkViews(new WeakReference<>(root), isOnDialogParent);

                    View popupRoot = WindowViewUtils.getTopPopupRoot();

                    if (popupRoot instanceof ViewGroup) {
                        mapper.walkViews(new WeakReference<>((ViewGroup) popupRoot), 2);
                    }

                    ApiManager.getInstance().viewTracker.includeUrl = mapper.hasWebView;
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("error: %s", new Object[]{e.getMessage()});
        }
    }
}
