/*
 * Finds the view on the current screen that matches a captured element description and, when
 * asked, scrolls its containers so the view comes into sight. findElement picks a strategy by
 * capture type: type 1 goes to ViewFinder, and type 2 goes through findElementV2 and
 * resolveElementView. resolveElementView resolves any container element recursively, narrows to a
 * child by position, and then runs findViewForElement. That search tries accessibility id, then
 * resource id with node-path refinement, then class and text filtering ranked by Levenshtein
 * distance between node paths. Scrolls are posted to the main looper through ScrollToViewTask,
 * ScrollToPositionTask, RecyclerScrollRunnable or a scrollBy runnable, so a lookup returns before
 * its scroll happens. findElementViaBridge first asks the JS bridge about a web element and then
 * runs the native lookup; most failures are logged and become null or false.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.FindElementCallback;
import abbi.io.abbisdk.jsbridge.JsBridge;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds no fields: every method is static and works only on the views and element info passed in,
 * plus the current activity from AppInspector.
 */
public class PromotionLoaderUtil {
    /**
     * Brings target into view inside scrollView, first collapsing the app bar of the nearest
     * CoordinatorLayout ancestor so it does not cover the target. A scrollView that is not a
     * ViewGroup fails the cast below; the Throwable is caught and logged, and nothing is scrolled.
     */
    public static void scrollToViewInCoordinator(View scrollView, View target) {
        try {
            ViewGroup coordinatorLayout = null;
            //find the coordinatorLayout
            ViewParent viewParent = scrollView.getParent();
            // Climbs from the scroll view's parent, so the scroll view itself is never taken as
            // the coordinator, and stops at the first CoordinatorLayout found.
            while (viewParent != null) {
                if (CoordinatorLayout.class.isInstance(viewParent)) {
                    coordinatorLayout = (ViewGroup) viewParent;
                    break;
                }
                viewParent = viewParent.getParent();
            }
            Object appBar = null;
            if (coordinatorLayout != null) {
                 appBar =  ViewHelper.findAppBarLayout(coordinatorLayout);
            }
            // collapseAppBarUsingReflection queues its onNestedPreScroll runnable before the
            // scroll task below is queued, so on the main looper the collapse runs first.
            if (appBar != null) {
                    collapseAppBarUsingReflection(scrollView, appBar, coordinatorLayout);
            }
            ViewGroup viewGroup = (ViewGroup) scrollView;
            // The offset is measured when the task runs, not now, so it sees the layout after the
            // collapse queued just before it.
            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            Runnable scrollToView = new ScrollToViewTask(viewGroup, target);
            handler.post(scrollToView);
        } catch (Throwable e) {
            SynoTorLog.errorStage(1, e.getMessage());
        }
    }

    /**
     * Collects, depth first and root first, every view in the subtree whose id equals findId. A
     * matching leaf root is added before the ViewGroup cast fails; that ClassCastException is
     * logged, and the list holding just the root is returned. Weak references keep the result list
     * from holding views alive.
     */
    public static List<WeakReference<View>> findViewsById(WeakReference<View> viewWeak, int findId){
        List<WeakReference<View>> list = new ArrayList<>();
        if (viewWeak.get() == null) return list;
        try {
            if (viewWeak.get().getId() == findId) {
                list.add(viewWeak);
            }
            ViewGroup viewGroup = (ViewGroup) viewWeak.get();
            int childCount = viewGroup.getChildCount();
            // The walk also stops early if the root has been collected since the call started.
            for (int i = 0; i < childCount && viewWeak.get() != null; i++) {
                View currentChild = viewGroup.getChildAt(i);
                // A child group recurses, and the recursive call checks the child's own id. Leaf
                // children are checked here, so no view is added twice.
                if (ViewGroup.class.isInstance(currentChild)) {
                    list.addAll(findViewsById(new WeakReference<>(currentChild), findId));
                } else {
                    if (currentChild.getId() == findId) {
                        list.add(new WeakReference<>(currentChild));
                    }
                }
            }
        } catch (Exception error) {
            SynoTorLog.errorStage(1, error.getMessage());
        }
        return list;
    }

    /**
     * Walks the subtree the same way as findViewsById but matches with matchesClassName. The root
     * is tested for ViewGroup before the cast, so a leaf root is simply checked on its own. A null
     * className matches every view, which returns the whole subtree.
     */
    public static List<WeakReference<View>> findViewsByClassName(WeakReference<View> viewWeak, String className) {
        List<WeakReference<View>> list = new ArrayList<>();
        if (viewWeak.get() == null) return list;
        try {
            if (matchesClassName(viewWeak.get(), className)) {
                list.add(viewWeak);
            }
            if (ViewGroup.class.isInstance(viewWeak.get())) {
                ViewGroup viewGroup = (ViewGroup) viewWeak.get();
                int childCount = viewGroup.getChildCount();
                for (int i = 0; i < childCount && viewWeak.get() != null; i++) {
                    View currentChild = viewGroup.getChildAt(i);
                    if (ViewGroup.class.isInstance(currentChild)) {
                        list.addAll(findViewsByClassName(new WeakReference<>(currentChild), className));
                    } else {
                        if (matchesClassName(currentChild, className)) {
                            list.add(new WeakReference<>(currentChild));
                        }
                    }
                }
            }
        } catch (Exception error) {
            SynoTorLog.errorStage(1, error.getMessage());
        }
        return list;
    }

    /**
     * Feeds the app bar's CoordinatorLayout behavior a reflective nested pre-scroll of dy 1000
     * from target, which pushes the bar toward collapsed. It then calls ViewHelper.collapseAppBar
     * in every case: when the reflective path ran, when it was skipped because coordinatorLayout
     * is null or appBar is not an AppBarLayout, and when it threw.
     */
    public static void collapseAppBarUsingReflection(final View target, final Object appBar, final Object coordinatorLayout) {
        try {
            if (coordinatorLayout != null && AppBarLayout.class.isInstance(appBar)) {
                Method method = appBar.getClass().getMethod("getLayoutParams");
                method.setAccessible(true);
                Object layoutParams = method.invoke(appBar);
                if (layoutParams != null) {
                    Method behaviorMethod = layoutParams.getClass().getMethod("getBehavior");
                    behaviorMethod.setAccessible(true);
                    final Object behavior = behaviorMethod.invoke(layoutParams);
                    if (behavior != null) {
                        Class behaviorClass = behavior.getClass();
                        // The looked-up signature is coordinator, child, target, dx, dy, consumed.
                        // Its first parameter type is the runtime class of coordinatorLayout.
                        final Method method2 = behaviorClass.getMethod("onNestedPreScroll", coordinatorLayout.getClass(),
                                View.class, View.class, int.class, int.class, int[].class);
                        method2.setAccessible(true);
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // dx is 0 and dy is 1000. A fresh int[2] is passed as the
                                    // consumed array for the behavior to write into.
                                    method2.invoke(behavior, coordinatorLayout, appBar, target, 0, 1000, new int[2]);
                                } catch (Throwable e) {
                                    SynoTorLog.debugStage(1, "handleAppBarLayoutCollapseUsingReflection Exception: " + e );
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception exception) {
            SynoTorLog.debugStage(1, "handleAppBarLayoutCollapseUsingReflection Exception: " + exception );
        }
        // Runs right away on the calling thread, so it happens before the posted reflective call.
        ViewHelper.collapseAppBar(appBar);
    }

    /**
     * Compares the canonical name, or the binary name for classes without one, such as anonymous
     * subclasses named like Outer$1. The match is exact and case-sensitive, while
     * findViewForElement compares ignoring case. A null className matches any view.
     */
    public static boolean matchesClassName(View view, String className) {
        Class<?> viewType = view.getClass();
        String canonicalName = viewType.getCanonicalName();
        if (canonicalName == null) {
            canonicalName = viewType.getName();
        }
        return className == null || canonicalName.equals(className);
    }

    /**
     * Returns true only when all of these hold: the view has positive size, is VISIBLE and has a
     * non-empty global visible rect; no more than 30% of its width and height is clipped, or it is
     * at least as large as the usable area on one axis; and, with verifyTopmost, it is topmost or
     * a popup root is present. With scroll set, parents are scrolled when the view is only partly
     * shown and also when it fails the test. Any exception gives false.
     */
    public static boolean isViewVisible(View view, boolean scroll, boolean verifyTopmost) {
        try {
            if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0 || view.getVisibility() != View.VISIBLE) {
                return false;
            }

            Rect visibleRect = new Rect();
            View parent = view.getRootView();
            boolean isPopup = WindowViewUtils.hasPopupRoot();
            Point usableSize = WindowViewUtils.getUsableViewSize(parent);
            boolean visible = view.getGlobalVisibleRect(visibleRect);
            // widthDiff and heightDiff measure how much is clipped. Take a 400x200 view whose
            // visible rect is 400x150: heightDiff is 50, which is within 60 (30% of 200), and
            // widthDiff is 0, so the view counts as visible.
            int widthDiff = Math.abs(view.getWidth() - visibleRect.width());
            int heightDiff = Math.abs(view.getHeight() - visibleRect.height());
            // A view counts as not fully visible only when an axis is clipped and the view fits
            // the usable size on that axis. A view taller than the screen can never be shown
            // whole, so clipping it does not trigger a scroll.
            boolean isFullyVisible = !((widthDiff != 0 && usableSize.x >= view.getWidth()) || (heightDiff != 0 && usableSize.y >= view.getHeight()));
            // The topmost test is skipped when WindowViewUtils.hasPopupRoot() is true or
            // verifyTopmost is false. A null root view then fails the check.
            if (
                    visible && //is rect visible
                            (
                                    (heightDiff <= view.getHeight() * 0.3f
                                            && widthDiff <= view.getWidth() * 0.3f)
                                            || usableSize.x <= view.getWidth()
                                            || usableSize.y <= view.getHeight()
                            ) //at least 70% of the view is visible, or the view is not smaller than the usable size
                            && (isPopup || !verifyTopmost || (parent != null && isTopmostInParent(new WeakReference<>(view), new WeakReference<>(parent))))
            ) {
                // Continuing the 400x200 example: heightDiff is 50 and the usable height is at
                // least 200, so isFullyVisible is false. The method returns true but still queues
                // the parent scrolls.
                if (scroll && !isFullyVisible) {
                    scrollParentsToView(view);
                }
                return true;
            }
            else if (scroll) {
                try {
                    scrollParentsToView(view);
                } catch (Exception e) {
                    SynoTorLog.errorStage(1, "Crashed while tyring to scroll. error: %s", e.getMessage());
                }
            }
        } catch (Exception error) {
            SynoTorLog.errorStage(1, error.getMessage());
        }

        return false;
    }

    /**
     * Returns false for a null view, or when neither the RecyclerView nor the view passes the
     * topmost visibility test. Only the RecyclerView's check receives the scroll flag, so that
     * check may itself scroll its parents. Without scroll, passing that gate is the answer. With
     * scroll, a scrollBy toward the clipped part is posted, and true is returned while the scroll
     * is still pending.
     */
    public static boolean scrollRecyclerViewToView(View view, RecyclerView viewGroup, boolean scroll) {
        if ((view == null) || !(isViewVisible(viewGroup, scroll, true) || isViewVisible(view, false, true))) {
            return false;
        }
        if (!scroll) {
            return true;
        }
        try {
            Rect rect = ViewHelper2.visibleRect(view);
            int widthDiff = Math.abs(view.getWidth() - rect.width());
            int heightDiff = Math.abs(view.getHeight() - rect.height());

            int dx = 0;
            int dy = 0;
            // An axis only gets an offset when the view is smaller than the RecyclerView on that
            // axis. Take a group 1000 wide: rect.left 900 and rect.right 1000 give 900 > 0, so dx
            // is +widthDiff. rect.left 0 and rect.right 100 give 0 > 900, which is false, so dx is
            // -widthDiff.
            if (widthDiff > 0 && view.getWidth() < viewGroup.getWidth()) {
                dx = rect.left > Math.abs(rect.right - viewGroup.getWidth()) ? widthDiff : -1 * widthDiff;
            }
            if (heightDiff > 0 && view.getHeight() < viewGroup.getHeight()) {
                dy = rect.top > Math.abs(rect.bottom - viewGroup.getHeight()) ? heightDiff : -1 * heightDiff;
            }
            // Uses >= where the offsets above use <. A view exactly as wide as the group with
            // width clipped still posts, with dx 0.
            if ((widthDiff > 0 && viewGroup.getWidth() >= view.getWidth()) || (heightDiff > 0 && viewGroup.getHeight() >= view.getHeight())) {
                // The anonymous Runnable can only capture effectively final locals, so the offsets
                // are copied here.
                final int b = dx;
                final int c = dy;
                android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            viewGroup.scrollBy(b, c);
                        } catch (Exception error) {
                            SynoTorLog.errorStage(1, error.getMessage());
                        }
                    }
                });
            }
        } catch (Exception error) {
            SynoTorLog.errorStage(1, error.getMessage());
        }
        return true;
    }

    /**
     * Returns the child at an adapter position for an AdapterView or a RecyclerView, and null for
     * any other container. When the item is not on screen and scroll is set, a scroll to that
     * position is posted and null is returned, so the caller has to look again after it runs.
     */
    public static View findChildByPosition(ViewGroup container, int position, boolean scroll) {
        View result = null;
        if (AdapterView.class.isInstance(container)){
            AdapterView adapterView = (AdapterView)container;
            try {
                result = WindowViewUtils.getAdapterChildAt(position, adapterView);
                if (result == null) {
                    // An item that getAdapterChildAt does not return can still be the selected
                    // one, so the selected view is accepted.
                    if (adapterView.getSelectedItemPosition() == position) {
                        result = adapterView.getSelectedView();
                    } else if (scroll) {
                        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                        handler.post(new ScrollToPositionTask(adapterView, position));
                    }
                }
            } catch (Exception error) {
                SynoTorLog.errorStage(1, error.getMessage());
            }
        } else if (RecyclerView.class.isInstance(container)) {
            RecyclerView viewGroup = (RecyclerView) container;
            try {
                boolean scrollResult = false;
                View view = null;
                try {
                    // The holder is null when the item is not laid out. The view then stays null,
                    // scrollRecyclerViewToView returns false, and with scroll a
                    // RecyclerScrollRunnable is posted for the position.
                    RecyclerView.ViewHolder holder = viewGroup.findViewHolderForAdapterPosition(position);
                    if (holder != null) {
                        view = holder.itemView;
                    }
                } catch (Throwable e) {
                    // fall back to the laid out child at that index
                    if (position < viewGroup.getChildCount()) {
                        view = viewGroup.getChildAt(position);
                    }
                }
                // True here means the item is visible, or that a scrollBy has already been posted
                // for it.
                scrollResult = scrollRecyclerViewToView(view, viewGroup, scroll);
                if (scrollResult) {
                    result = view;
                } else if (scroll) {
                    android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                    handler.post(new RecyclerScrollRunnable(viewGroup, position));
                }
            } catch (Exception error) {
                SynoTorLog.errorStage(1, "Error while trying to access RecyclerView via Reflection. error: %s", error.getMessage());
            }
        }
        return result;
    }

    /**
     * Requires the whole text to match, because matches is used rather than find: "Buy.*" matches
     * "Buy now" but not "Please Buy now". The pattern is compiled on every call. An invalid regex
     * is logged and gives false, as does null text.
     */
    public static boolean matchesRegex(String regex, String concatenatedText) {

        if (concatenatedText != null) {
            try {
                Pattern pattern = Pattern.compile(regex);
                return pattern.matcher(concatenatedText).matches();
            } catch (Exception e) {
                SynoTorLog.errorStage(1, e.getMessage());
            }
        }
        return false;
    }

    /**
     * Searches the descendants depth first, but not the root itself, and returns the first view
     * whose content description equals description. An empty or null description, a collected root
     * or a leaf root gives null.
     */
    public static View findViewByContentDescription(WeakReference<View> viewWeak, String description) {
        View returnView = null;
        if (viewWeak.get() == null || !(viewWeak.get() instanceof ViewGroup)) {
            return null;
        }
        int childCount = ((ViewGroup)viewWeak.get()).getChildCount();
        String currentId = null;
        try {
            if (!TextUtils.isEmpty(description)) {
                // The loop ends as soon as a recursive call into a child group has returned a
                // match.
                for (int i = 0; i < childCount && returnView ==null && viewWeak.get() != null; i++) {
                    if (viewWeak.get() instanceof ViewGroup) {
                        View currentChild = ((ViewGroup) viewWeak.get()).getChildAt(i);
                        CharSequence contentDescription = currentChild.getContentDescription();
                        currentId = contentDescription != null ? contentDescription.toString(): currentId;
                        if (description.equals(currentId)) {
                            return currentChild;
                        }
                        if (currentChild instanceof ViewGroup) {
                            returnView = findViewByContentDescription(new WeakReference<>(currentChild), description);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            SynoTorLog.errorStage(1, "Failed to find element by accessibility Id " + ex.getMessage());
        }
        return returnView;
    }

    /**
     * Combines the remote-config rules with the element's own rules, then searches in stages. If
     * accessibility-id matching is on, that is the only stage tried. Otherwise the id stage runs
     * unless ids are ignored, followed by the class-and-text stage. With scroll true, an ambiguous
     * class-and-text result gives null instead of a guess by path distance.
     */
    public static View findViewForElement(ElementInfo info, WeakReference<View> viewWeak, boolean scroll) {
        try {
            if (viewWeak.get() == null) return null;
            if (info.captureTask == null) return null;
            CaptureTask task = info.captureTask;
            ScreenIgnoreRules ignoreRules = info.ignoreRules;
            ScreenIgnoreRules.NativeIgnoreRules ignoreRules2 = null;
            try {
                AppDefinition appDefinition = AppInspector.getInstance().remoteConfig;
                // If the merge throws, it is logged and every rule flag below keeps its false
                // default, so id, text and class are all used and no regex applies.
                ignoreRules2 = ((ScreenIgnoreRules.NativeIgnoreRules) null).merge(appDefinition != null && appDefinition.feFlags != null ? appDefinition.feFlags.nativeRules : null, ignoreRules != null ? ignoreRules.nativeRules: null);
            } catch (Exception ex) {
                SynoTorLog.errorStage(1, ex.getMessage());
            }
            String textMatchRegex = null;
            boolean ignoreId = false;
            boolean matchAccessibilityId = false;
            boolean ignoreText = false;
            boolean ignoreType = false;
            if (ignoreRules2 != null) {
                ignoreId = ignoreRules2.isIgnoreId();
                matchAccessibilityId = ignoreRules2.isMatchAccessibilityId();
                ignoreText = ignoreRules2.isIgnoreText();
                ignoreType = ignoreRules2.isIgnoreClassName();
                textMatchRegex = !TextUtils.isEmpty(ignoreRules2.getTextMatchRegex()) ? ignoreRules2.getTextMatchRegex(): null;
            }

            String text = task.text;
            View targetView = null;
            // A failed accessibility-id search returns null without falling back to the other
            // stages.
            if (matchAccessibilityId) {
                SynoTorLog.debugStage(1, "FE: Trying to find by accessibility id..");
                if (!TextUtils.isEmpty(task.accessibilityId)) {
                    if (viewWeak.get() == null) return null;
                    targetView = findViewByContentDescription(viewWeak, task.accessibilityId);
                    if (targetView != null) {
                        SynoTorLog.debugStage(1, "FE: Found by accessibility id!");
                        return targetView;
                    }
                }
                SynoTorLog.debugStage(1, "FE: Failed to find by accessibility id");
                return null;
            }
            if (!ignoreId) {
                SynoTorLog.debugStage(1, "FE: Trying to find by id..");
                targetView = null;
                // An id of -1 means no id was captured. targetView then stays null, the path and
                // class checks below are skipped, and the search goes on to the type stage.
                if (task.id != -1) {
                    if (viewWeak.get() == null) return  null;
                    targetView = viewWeak.get().findViewById(task.id);
                    // When the numeric id finds nothing, the captured id name is resolved in the
                    // current app's resources and then in the platform's. getIdentifier returns 0
                    // when a name is unknown, which is why the second lookup is tried.
                    if (targetView == null && task.idName != null) {
                        Activity activity = AppInspector.getInstance().findCurrentActivity();
                        if (activity != null) {
                            // resolve the id name in the app resources, then in the system resources
                            int idName = -1;
                            try {
                                idName = activity.getResources().getIdentifier(task.idName, "id", activity.getPackageName());
                                if (idName == 0) {
                                    idName = Resources.getSystem().getIdentifier(task.idName, "id", "android");
                                }
                            } catch (Exception e) {
                                // keep the last resolved value
                            }
                            // The resolved id is only tried when it differs from task.id, since
                            // that id has already failed.
                            if (idName != -1 && idName != task.id) {
                                targetView = viewWeak.get().findViewById(idName);
                                SynoTorLog.debugStage(1, "FE: Trying to find by idName..");
                            }
                        }
                    }
                    // Runs when scrolling or when the found view is not visible, in case another
                    // view shares the id. All views with task.id are filtered by text and class. A
                    // single survivor is returned at once; any other count clears targetView, so
                    // the search falls through to the type stage. With only one view having the
                    // id, targetView is kept.
                    if (targetView != null && (scroll || !isViewVisible(targetView, false, false))) {
                        List<WeakReference<View>> matchingViews = findViewsById(viewWeak, task.id);
                        if (matchingViews.size() > 1) {
                            List<WeakReference<View>> filteredResults = new ArrayList<>();
                            for (WeakReference<View> current: matchingViews) {
                                boolean add = true;
                                if (!ignoreText) {
                                    String currentText = WindowViewUtils.getTextRecursive(current);
                                    // With a regex, the concatenated text must match it. Otherwise
                                    // the recursive text must equal the captured text, and a null
                                    // captured text accepts every view.
                                    add = textMatchRegex != null ? matchesRegex(textMatchRegex, WindowViewUtils.getConcatenatedText(current)): text == null || text.equals(currentText);
                                }
                                if (add && !ignoreType) {
                                    Class<?> viewType = current.get().getClass();
                                    String currentCanonicalName = viewType.getCanonicalName();
                                    if (currentCanonicalName == null) {
                                        currentCanonicalName = viewType.getName();
                                    }
                                    // Compares ignoring case, unlike matchesClassName.
                                    add = currentCanonicalName.equalsIgnoreCase(task.className);
                                }
                                if (add) {
                                    filteredResults.add(current);
                                }
                            }
                            if (filteredResults.size() == 1) {
                                return filteredResults.get(0).get();
                            }
                            targetView = null;
                        }
                    }
                }

                // When several views share the id, the captured path picks the right one. Walking
                // up from the target's parent, the first node with an id is looked up, then the
                // recorded child indexes are followed down from there. With nodes [A id 5, B, T]
                // and indexPath [0, 2, 1], B has no id, so A is found, then getChildAt(2) and
                // getChildAt(1) are taken. The reached view replaces targetView only if it has the
                // target's id.
                if (targetView != null && task.nodePath != null && task.nodePath.nodes != null && task.nodePath.nodes.size() > 1) {
                    try {
                        NodePath nodePath = task.nodePath;
                        List<PathNode> nodes = nodePath.nodes;
                        List<Integer> indexPath = nodePath.indexPath;
                        for (int i = nodes.size() - 2; i >= 0; i--) {
                            PathNode node = nodes.get(i);
                            if (node.id != -1) {
                                if (viewWeak.get() == null) return null;
                                View parentView = viewWeak.get().findViewById(node.id);
                                // Reuses i, which ends the outer loop's use of it, and the break
                                // below stops after the first ancestor with an id.
                                for (i++; i < indexPath.size(); i++) {
                                    if (ViewGroup.class.isInstance(parentView)) {
                                        parentView = ((ViewGroup) parentView).getChildAt(indexPath.get(i));
                                    }
                                }
                                if (parentView != null && parentView.getId() == targetView.getId()){
                                    targetView = parentView;
                                }
                                break;
                            }
                        }
                    } catch (Exception error) {
                        SynoTorLog.errorStage(1, error.getMessage());
                    }
                }
                // The final id hit must pass the class check unless class is ignored, and the
                // regex check if a regex is set. Plain text equality is not checked here. A failed
                // check falls through to the type stage.
                if (targetView != null) {
                    Class<?> viewType = targetView.getClass();
                    String currentCanonicalName = viewType.getCanonicalName();
                    if (currentCanonicalName == null) {
                        currentCanonicalName = viewType.getName();
                    }
                    if ((!ignoreType && !currentCanonicalName.equalsIgnoreCase(task.className))
                            || (textMatchRegex != null && !matchesRegex(textMatchRegex, WindowViewUtils.getConcatenatedText(new WeakReference<>(targetView))))) {
                        targetView = null;
                    } else {
                        SynoTorLog.debugStage(1, "FE: Found by id!");
                        return targetView;
                    }
                }
            }

            SynoTorLog.debugStage(1, "FE: Trying to find by type..");
            if (viewWeak.get() == null)
                return null;

            // Takes every view of the captured class, or every view when class is ignored, then
            // keeps those passing the text rule.
            List<WeakReference<View>> matchingViews = findViewsByClassName(viewWeak, ignoreType ? null : task.className);
            List<WeakReference<View>> textFilteredResults = new ArrayList<>();
            if (!ignoreText) {
                for (WeakReference<View> current: matchingViews) {
                    String currentText = WindowViewUtils.getTextRecursive(current);
                    // Here a null captured text matches nothing, unlike the id stage, where it
                    // matches every view.
                    if (textMatchRegex != null ? matchesRegex(textMatchRegex, WindowViewUtils.getConcatenatedText(current)): text != null && text.equals(currentText)) {
                        textFilteredResults.add(current);
                    }
                }
            } else {
                textFilteredResults.addAll(matchingViews);
            }
            // When scrolling, only a unique match is accepted. Without scroll, a unique match is
            // returned, and several matches are ranked by node path if one was captured. No match,
            // or several without a path, gives null.
            if (scroll && textFilteredResults.size() != 1) {
                return null;
            } else if (textFilteredResults.size() == 1) {
                SynoTorLog.debugStage(1, "FE: Found by type, one element: " + textFilteredResults.get(0).get());
                return textFilteredResults.get(0).get();
            } else if (textFilteredResults.size() > 1 && task.nodePath != null) {
                SynoTorLog.debugStage(1, "FE: Found by type number of elements: " + textFilteredResults);
                String targetPath = task.nodePath.toPathString();
                targetView = null;
                int minDist = -1;
                // pick the shown candidate whose node path is closest to the captured one
                for (WeakReference<View> res: textFilteredResults) {
                    if (res.get() != null) {
                        NodePath currentPath = ElementPathBuilder.build(res.get());
                        currentPath.strictMatch = ignoreType;
                        if (Math.abs(currentPath.indexPath.size() - task.nodePath.indexPath.size()) <= 5) {
                            if (res.get() != null && (res.get().getWidth() <= 0 || res.get().getHeight() <= 0 || !res.get().isShown() || res.get().getVisibility() != View.VISIBLE)) {
                                continue;
                            }
                            int dist = levenshteinDistance(currentPath.toPathString(), targetPath);
                            if (minDist == -1 || dist <= minDist) {
                                minDist = dist;
                                targetView = res.get();
                            }
                        }

                    }
                }
                if (targetView != null) {
                    return targetView;
                }
            }
        } catch (Exception error) {
            SynoTorLog.errorStage(1, error.getMessage());
        }
        return null;
    }

    /**
     * Resolves an element that lives inside a container by first resolving the container
     * recursively with text matching switched off. Without a childIndex, the element is searched
     * inside the container with scrolling on. For a RecyclerView, the item holding the match must
     * also pass scrollRecyclerViewToView. Otherwise, or when that fails, a child is picked by
     * position and searched without scrolling.
     */
    public static View resolveElementView(final ElementInfo info, boolean wait, WeakReference<View> viewWeak) {
        View window;
        try {
            CaptureTask task = info.captureTask;
            if (task != null && task.containerTask != null) {
                // These are fresh default rules, so only ignoreText is forced. findViewForElement
                // still merges them with the remote rules.
                ScreenIgnoreRules ignoreRules = new ScreenIgnoreRules();
                ScreenIgnoreRules.NativeIgnoreRules nativeRules = ignoreRules.nativeRules;
                if (nativeRules != null) {
                    nativeRules.ignoreText = Boolean.TRUE;
                }
                // resolve the container first, then look for the element inside it
                window = resolveElementView(new ElementInfo(task.containerTask, ignoreRules), wait, viewWeak);
                if (window != null) {
                    if (task.childIndex == null) {
                        View t = findViewForElement(info, new WeakReference<>(window), true);
                        boolean visible = true;
                        if (t != null) {
                            if (window instanceof RecyclerView){
                                View match = t;
                                // Climbs to the RecyclerView's direct child, the item view that
                                // scrollRecyclerViewToView measures. If a null parent ends the
                                // climb first, the highest ancestor reached is used.
                                while (match.getParent() != null && !match.getParent().equals(window)) {
                                    match = (View) match.getParent();
                                }
                                visible = scrollRecyclerViewToView(match, (RecyclerView) window, wait);
                            }
                            if (visible) {
                                return t;
                            }
                        }
                    }
                    // Reached when childIndex is set, or when the search inside the container
                    // failed or the item was not visible. childIndex takes priority over
                    // task.index. A container that is neither an AdapterView nor a RecyclerView
                    // yields null here.
                    window = findChildByPosition((ViewGroup) window, task.childIndex != null ? task.childIndex.intValue() : task.index, wait);

                    if (window == null) {
                        return null;
                    }
                    viewWeak = new WeakReference<>(window);
                }
            }
            // Without a container, this searches the given root. Otherwise it searches the chosen
            // child. Scrolling is off in both cases.
            return findViewForElement(info, viewWeak, false);
        } catch (Exception e) {
            SynoTorLog.errorStage(1, e.getMessage());
            return null;
        }
    }

    /**
     * Needs a current activity that WindowViewUtils reports as ready, and searches from the front
     * root view. A ViewElementRef is built even when no view was found, so a non-null result does
     * not mean a match.
     */
    public static ViewElementRef findElementV2(ElementInfo elementInfo, boolean wait) {
        try {
            Activity activity = AppInspector.getInstance().findCurrentActivity();
            if (activity == null || !WindowViewUtils.isActivityReady(activity)) {
                return null;
            }
            SynoTorLog.debugStage(1, "FE: using V2 with desc: " + elementInfo.captureTask);
            View view = resolveElementView(elementInfo, wait,
                    new WeakReference<>(WindowViewUtils.getFrontRootView()));
            return new ViewElementRef(view, elementInfo);
        } catch (Exception error) {
            SynoTorLog.errorStage(1, error.getMessage());
            return null;
        }
    }

    /**
     * Any capture type other than 1 or 2, or a null captureTask, leaves the result null. With
     * updateReady, readiness comes from the topmost visibility check, which scrolls when wait is
     * set. The activity is checked again before that. Exceptions go to SynoTorLog.logException and
     * give null.
     */
    public static ViewElementRef findElement(final WeakReference<Activity> activity, ElementInfo info, boolean wait, boolean updateReady){
        ViewElementRef result = null;
        try {
            if (activity.get() == null || activity.get().isFinishing()) {
                return null;
            }
            if (info.captureTask != null) {
                if (info.captureTask.type == 1) {
                    ViewFinder finder = new ViewFinder(activity.get(), info, wait);
                    result = new ViewElementRef(finder.view, info);
                } else if (info.captureTask.type == 2) {
                    result = findElementV2(info, wait);
                }
            }
            if (activity.get() != null && !activity.get().isFinishing() && updateReady && result != null && result.getView() != null) {
                result.ready = PromotionLoaderUtil.isViewVisible(result.getView(), wait, true);
            }
            return result;
        } catch (Exception error) {
            SynoTorLog.logException(error);
        }
        return null;
    }

    /**
     * info.id must parse as a long: a NumberFormatException from parseLong is not caught here and
     * reaches the caller. The bridge's "findElement" call receives the descriptor text, the key
     * and scrollAllowed set to wait, and the listener turns its answer into a native lookup.
     */
    public static void findElementViaBridge(ElementInfo info, boolean wait, FindCallback callback) {
        JsBridge bridge = JsBridge.INSTANCE;
        long key = Long.parseLong(info.id);
        JsBridge.ElementResultListener listener = new JsBridge.ElementResultListener() {
            @Override
            public void onSuccess(ElementInfo info) {
                try {
                    if (info == null){
                        if (callback != null) {
                            callback.onResult(null);
                        }
                        return;
                    }
                    ElementDescriptor desc = info.captureTask != null ? info.captureTask.descriptor : null;
                    if (desc == null) {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                        return;
                    }
                    Point screenSize = WindowViewUtils.getScreenSize();
                    RectF frame = desc.frame;
                    RectF full = new RectF(0, 0, screenSize.x, screenSize.y);
                    // intersect shrinks full to the overlap and returns false when there is none.
                    // The frame counts as visible when the overlap covers at least 10% of its
                    // area. A 100x100 frame at x = -90 leaves a 10x100 overlap, which is 1000 and
                    // reaches the 1000 needed.
                    boolean visible = full.intersect(frame);
                    if (visible && full.intersect(frame)) {
                        visible = full.width() * full.height() >= desc.frame.width() * desc.frame.height() * .10; //at least 10% of elem size
                    }
                    if (info.captureTask != null) {
                        info.captureTask.descriptor = desc;
                    }
                    // The native lookup runs with updateReady false. Readiness then depends only
                    // on the descriptor's visibleState being 0 and on the frame check above.
                    ViewElementRef result = PromotionLoaderUtil.findElement(new WeakReference<>(AppInspector.getInstance().findCurrentActivity()), info, wait, false);
                    if (result != null)
                        result.ready = desc.visibleState == 0 && visible;
                    if (callback != null) {
                        callback.onResult(result);
                    }
                } catch (Exception e) {
                    SynoTorLog.errorStage(1, e.toString());
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onResult(null);
                }
            }
        };
        // Without a loaded bridge, the callback gets null straight away on the calling thread.
        if (!bridge.bridgeLoaded) {
            listener.onFailure();
        } else {
            // A failing put is logged, and the call is still made with whatever keys were added.
            JSONObject data = new JSONObject();
            try {
                if (info.captureTask != null && info.captureTask.descriptor != null) {
                    data.put("elemDesc", info.captureTask.descriptor.desc);
                }
                data.put("elemKey", Long.toString(key));
                data.put("scrollAllowed", wait);
            } catch (Exception ex) {
                SynoTorLog.error(ex.toString());
            }

            bridge.callJs("findElement", data, new FindElementCallback(bridge, info, listener));
        }
    }

    /**
     * Treats the last view returned by ViewHelper.filterOccludingViews for the target's visible
     * rect as the topmost one. True when that view is the target, shares its real id, or contains
     * it. An empty list or a collected target gives false.
     */
    public static boolean isTopmostInParent(WeakReference<View> target, WeakReference<View> parent) {
        try {
            Rect visibleSize = new Rect();
            if (target.get() != null) {
                target.get().getGlobalVisibleRect(visibleSize);
                List<WeakReference<View>> aboveExclusions = ViewHelper.filterOccludingViews(new WeakReference<>((ViewGroup) parent.get()), visibleSize);
                if (aboveExclusions.size() <= 0) {
                    return false;
                }
                View aboveTarget = aboveExclusions.get(aboveExclusions.size() - 1).get();
                if (aboveTarget != null) {
                    // The comparison is by identity or by a real id, so any view sharing the
                    // target's assigned id counts as the target.
                    return aboveTarget == target.get() ||
                            (aboveTarget.getId() != View.NO_ID && aboveTarget.getId() == target.get().getId()) ||
                            WindowViewUtils.isDescendantOf(target, new WeakReference<>(aboveTarget));
                }
            }
        } catch (Exception error) {
            SynoTorLog.errorStage(1, error.getMessage());
        }
        return false;
    }

    /**
     * Iterative calculation of the Levenshtein distance between two strings.
     * @param a string
     * @param b string
     * @return the Levenshtein distance
     */
    public static int levenshteinDistance(String a, String b) {
        // Keeps only two rows of length |a|+1 and swaps them after each character of b, so after
        // the last swap previous holds the final row. An empty b skips the loop and returns |a|.
        // "kitten" against "sitting" gives 3.
        final int aLen = a.length() + 1;
        final int bLen = b.length() + 1;
        int[] current = new int[aLen], previous = new int[aLen];

        for (int i = 0; i < aLen; i++) {
            previous[i] = i;
        }

        for (int j = 1; j < bLen; j++) {
            final int bIndex = j - 1;
            current[0] = j;

            for (int i = 1; i < aLen; i++) {
                final int aIndex = i - 1;
                int cost = (a.charAt(aIndex) == b.charAt(bIndex)) ? 0 : 1;

                // Takes the cheapest of deletion, insertion, and keeping or substituting the
                // character. current[aIndex] is the cell to the left in the row being filled.
                current[i] = Math.min(Math.min(previous[i] + 1, current[aIndex] + 1), previous[aIndex] + cost);
            }

            final int[] temp = current;
            current = previous;
            previous = temp;
        }
        return previous[aLen - 1];
    }

    /**
     * Adds the left and top of the view and of each ancestor below the container, which gives the
     * view's position in the container's content. It then subtracts half the spare room, so that
     * as a scroll position the view lands centered. A 200-high view at y 1500 in a 1000-high
     * container gives 1100, and scrolling there puts the view at 400 to 600 on screen.
     */
    public static Point getOffsetInGroup(ViewGroup container, View view) {
        Point point = new Point(view.getLeft(), view.getTop());
        try {
            ViewParent valid = view.getParent();
            // If container is not an ancestor, the climb hits a parent that is not a ViewGroup or
            // is null. The exception is logged and the partly summed point is returned uncentered.
            while (!((ViewGroup)valid).equals(container)) {
                point.x += ((ViewGroup) valid).getLeft();
                point.y += ((ViewGroup) valid).getTop();
                valid = valid.getParent();
            }
            point.x -= (container.getWidth() - view.getWidth()) / 2;
            point.y -= (container.getHeight() - view.getHeight()) / 2;
        } catch (Exception error){
            SynoTorLog.errorStage(1, error.getMessage());
        }
        return point;
    }

    /**
     * Visits every ancestor, so nested and outer containers all get a scroll for the same target.
     * ScrollView and HorizontalScrollView get a posted ScrollToViewTask. NestedScrollView goes
     * through scrollToViewInCoordinator, and a CoordinatorLayout has its app bar collapsed.
     */
    public static void scrollParentsToView(View view) {
        try {
            ViewParent viewParent = view.getParent();
            while (viewParent != null) {
                if (ScrollView.class.isInstance(viewParent) || HorizontalScrollView.class.isInstance(viewParent)) {
                    ViewGroup viewGroup = (ViewGroup) viewParent;
                    android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                    Runnable scrollToView = new ScrollToViewTask(viewGroup, view);
                    handler.post(scrollToView);
                }
                if (NestedScrollView.class.isInstance(viewParent)) {
                    scrollToViewInCoordinator((View) viewParent, view);
                }

                if (CoordinatorLayout.class.isInstance(viewParent)) {
                    ViewGroup viewGroup = (ViewGroup) viewParent;
                    Object appBar = ViewHelper.findAppBarLayout(viewGroup);
                    if (appBar != null && AppBarLayout.class.isInstance(appBar)) {
                        ViewHelper.collapseAppBar(appBar);
                    }
                }
                viewParent = viewParent.getParent();
            }
        } catch (Throwable e) {
            SynoTorLog.errorStage(1, e.getMessage());
        }
    }

    /**
     * Receives the bridge lookup's result, or null when the bridge is not loaded, the bridge
     * reports failure, or the lookup throws.
     */
    public interface FindCallback {
        void onResult(ViewElementRef result);
    }

    /**
     * Looks up a step's element in the given activity; null when the activity is gone or the
     * lookup fails.
     */
    public static LoadResult load(WeakReference<Activity> activity, StepElement element, boolean wait, boolean updateReady) {
        return findElement(activity, element, wait, updateReady);
    }

    /**
     * Looks up a web element through the JS bridge; the listener gets the result, null on failure.
     */
    public static void loadAsync(StepElement element, boolean wait, final LoadListener listener) {
        findElementViaBridge(element, wait, new FindCallback() {
            @Override
            public void onResult(ViewElementRef result) {
                if (listener != null) listener.onResult(result);
            }
        });
    }

    public interface LoadListener {
        void onResult(LoadResult result);
    }
}
