/*
 * Static view-tree helpers: hit-testing a point or a rectangle against the shown hierarchy,
 * narrowing rectangle hits to the views lying over it, matching a view against the remote config's
 * ignored list, and collapsing an AppBarLayout. Both searches recurse through ViewGroups, apply
 * the same visibility, tag and alpha filters, and return weak references. Any entry may be cleared
 * by the time it is read. filterOccludingViews builds on findIntersectingViews and calls
 * isRegisteredView, while RecyclerScrollRunnable pairs findAppBarLayout with collapseAppBar.
 */
package abbi.io.abbisdk;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ViewHelper {

    /**
     * Hit-tests window coordinates and returns weak references, so the list keeps no view alive. A
     * group is replaced by its hit descendants and kept only when none of them contains the point.
     * Hidden, "SYNOTOR_VIEW"-tagged or nearly transparent views are skipped with their subtrees.
     */
    public static ArrayList<WeakReference<View>> findViewsAtPoint(WeakReference<ViewGroup> weakViewGroup, int x, int y) {
        ArrayList<WeakReference<View>> weakViewArrayList = new ArrayList<WeakReference<View>>();

        if (weakViewGroup.get() == null) {
            return weakViewArrayList;
        }

        Rect rect = new Rect(0, 0, 0, 0);
        try {
            // The weak reference is rechecked on each pass, so if the group is collected mid-loop
            // the scan stops and returns what it has.
            for (int index = 0; weakViewGroup.get() != null && index < weakViewGroup.get().getChildCount(); ++index) {
                View child = weakViewGroup.get().getChildAt(index);
                if (child.isShown() && !(child.getTag() != null && child.getTag().equals("SYNOTOR_VIEW"))) {
                    int[] location = new int[2];
                    // These are window coordinates, and the bounds come from the view's width and
                    // height, so clipping by parents is not taken into account.
                    child.getLocationInWindow(location);
                    int viewX = location[0];
                    int viewY = location[1];
                    rect.set(viewX, viewY, viewX + child.getWidth(), viewY + child.getHeight());
                    if (rect.contains(x, y)) {
                        try {
                                // A view at exactly 0.3 alpha is skipped.
                                if (child.getAlpha() > 0.3) {
                                    weakViewArrayList.add(new WeakReference<View>(child));
                                if (child instanceof ViewGroup) {
                                    ArrayList<WeakReference<View>> chViews = findViewsAtPoint(new WeakReference<ViewGroup>((ViewGroup) child), x, y);
                                    // For a point on a Button inside a FrameLayout, the
                                    // FrameLayout is added and the recursion returns the Button.
                                    // The FrameLayout is then removed, so only the Button remains.
                                    if (chViews.size() > 0) {
                                        for (WeakReference<View> weakView : weakViewArrayList) {
                                            if (weakView.get() != null && weakView.get().equals(child)) {
                                                weakViewArrayList.remove(weakView);
                                                break;
                                            }
                                        }
                                    }
                                    weakViewArrayList.addAll(chViews);
                                }
                            }
                        } catch (Exception e) {
                            SynoTorLog.errorStage(1, "capture contains || intersect" + e);
                        }
                    }
                } else {
                    SynoTorLog.debugStage(1, "view is invisible, or SYNOTOR_VIEW");
                }
            }
        } catch (Exception e) {
        }
        return weakViewArrayList;
    }

    /**
     * Like findViewsAtPoint, but for a rectangle in global coordinates from getGlobalVisibleRect.
     * A view is listed only when its visible area covers the whole rectangle; partial overlaps are
     * searched without being listed.
     */
    public static ArrayList<WeakReference<View>> findIntersectingViews(WeakReference<ViewGroup> weakViewGroup, Rect knownViewRect) {
        ArrayList<WeakReference<View>> weakViewArrayList = new ArrayList<WeakReference<View>>();

        if (weakViewGroup.get() == null) {
            return weakViewArrayList;
        }

        Rect rect = new Rect(0, 0, 0, 0);
        try {
            for (int index = 0; weakViewGroup.get() != null && index < weakViewGroup.get().getChildCount(); ++index) {
                View child = weakViewGroup.get().getChildAt(index);
                if (child.isShown() && !(child.getTag() != null && child.getTag().equals("SYNOTOR_VIEW"))) {
                    child.getGlobalVisibleRect(rect);

                    // Rect.intersect clips rect to the overlap when there is one, so from here
                    // rect.contains(knownViewRect) holds only when the child's visible area covers
                    // all of knownViewRect.
                    if (!rect.intersect(knownViewRect) && !rect.contains(knownViewRect)) {
                        continue;
                    }

                    try {
                            if (child.getAlpha() > 0.3) {
                            if (rect.contains(knownViewRect)) {
                                weakViewArrayList.add(new WeakReference<View>(child));
                            }
                            if (child instanceof ViewGroup) {
                                ArrayList<WeakReference<View>> chViews = findIntersectingViews(new WeakReference<ViewGroup>((ViewGroup) child), knownViewRect);
                                // The child was the last element added, because recursion results
                                // are appended after it, so removing the tail drops the container
                                // in favour of its descendants. For a 200x200 layout and a 100x100
                                // child that both cover a 40x40 rect, only the child is kept.
                                if (chViews.size() > 0 && rect.contains(knownViewRect)) {
                                    weakViewArrayList.remove(weakViewArrayList.size() - 1);
                                }
                                weakViewArrayList.addAll(chViews);
                            }
                        }
                    } catch (Exception e) {
                        SynoTorLog.errorStage(1, e.getMessage());
                    }
                } else {
                    SynoTorLog.debugStage(1, "view is invisible, or SYNOTOR_VIEW");
                }
            }
        } catch (Exception e) {
            SynoTorLog.errorStage(1, e.getMessage());
        }

        return weakViewArrayList;
    }

    public static ArrayList<WeakReference<View>> filterOccludingViews(WeakReference<ViewGroup> weakViewGroup, Rect knownViewRect) {
        // The recursion lists ancestors before their descendants and earlier siblings before later
        // ones.
        ArrayList<WeakReference<View>> weakViewArrayList = findIntersectingViews(weakViewGroup, knownViewRect);

        try {
            // With one entry or none, there is nothing to filter and the list is returned as
            // found.
            if (weakViewArrayList.size() > 1) {
                Rect bestRect = null;
                int index = -1;
                for (int i = 0; i < weakViewArrayList.size(); ++i) {
                    WeakReference<View> weakView = weakViewArrayList.get(i);
                    Rect currentRect = new Rect();
                    if (weakView.get() != null) {
                        weakView.get().getGlobalVisibleRect(currentRect);

                        // Picks the covering view with the smallest area; ties keep the earlier
                        // one. For 100x100 and 50x60, the second wins because 3000 is less than
                        // 10000.
                        if (currentRect.contains(knownViewRect) &&
                                (bestRect == null ||
                                        currentRect.height() * currentRect.width() < bestRect.height() * bestRect.width())) {
                            bestRect = currentRect;
                            index = i;
                        }
                    }
                }

                // If no view covers the rect, nothing is removed. Entries before the chosen one
                // are never examined.
                if (index != -1) {
                    // After the smallest containing view, keep only cleared, clickable views or groups
                    // with a child over the rect; registered views are always dropped.
                    for (int i = index + 1; i < weakViewArrayList.size() && i <= weakViewArrayList.size() - 1; ++i) {
                        WeakReference<View> weakView = weakViewArrayList.get(i);
                        if (weakView.get() == null || !isRegisteredView(weakView.get())) {
                            if (weakView.get() == null || weakView.get().isClickable() && weakView.get().isFocusable()) {
                                continue;
                            }
                            boolean containsClickable = false;
                            if (weakView.get() instanceof ViewGroup) {
                                ViewGroup v = (ViewGroup) weakView.get();
                                for (int ii = 0; ii < v.getChildCount(); ii++) {
                                    Rect currentRect = new Rect();
                                    v.getChildAt(ii).getGlobalVisibleRect(currentRect);
                                    // Any child whose visible area overlaps the rect counts,
                                    // whether clickable or not.
                                    if (currentRect.intersect(knownViewRect)) {
                                        containsClickable = true;
                                        break;
                                    }
                                }

                                if (containsClickable) {
                                    continue;
                                }
                            }
                        }
                        weakViewArrayList.remove(weakView);
                        // Stepping i back after a removal makes the loop examine the entry that
                        // shifted into slot i.
                        --i;
                    }
                }
            }
        } catch (Exception e) {
            SynoTorLog.errorStage(1, e.getMessage());
        }

        return weakViewArrayList;
    }

    /**
     * True only when the CaptureTask that ViewMapper builds for the view equals an entry in the
     * remote config's ignoredViews. No config, an empty list, a null CaptureTask or any exception
     * all give false.
     */
    public static boolean isRegisteredView(View view) {
        try {
            AppDefinition definition = AppInspector.getInstance().remoteConfig;
            if (definition != null) {
                ArrayList<CaptureTask> tf = definition.ignoredViews;
                if (tf.size() == 0) {
                    return false;
                }

                CaptureTask viewInfo = ViewMapper.buildViewInfo(view, true);
                if (viewInfo != null) {
                    for (CaptureTask e : tf) {
                        if (e.equals(viewInfo)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Looks only at direct children and returns the first AppBarLayout. Returns null for a null
     * group, no match or an error.
     */
    public static Object findAppBarLayout(ViewGroup viewGroup) {
        try {
            Class<?> appBarLayoutClass = AppBarLayout.class;
            if (viewGroup != null) {
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View view = viewGroup.getChildAt(i);
                    if (appBarLayoutClass.isInstance(view)) {
                        return view;
                    }
                }
            }
        } catch (Throwable ex) {
            SynoTorLog.errorStage(1, ex.getMessage());
        }
        return null;
    }

    public static void collapseAppBar(final Object appBar) {
        if (appBar instanceof AppBarLayout) {
            // The collapse runs on the main looper, so this can be called from any thread. Even on
            // the main thread, the collapse happens after the current task returns.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppBarLayout appBarLayout = (AppBarLayout) appBar;
                    try {
                        appBarLayout.setExpanded(false);
                    } catch (Throwable ex) {
                        SynoTorLog.errorStage(1, ex.getMessage());
                    }
                }
            });
        }
    }
}
