/*
 * Static helpers that find and inspect the app's windows and views for an overlay layer: locating
 * the front root, popups and dialogs, reading text from view trees, converting coordinates and
 * sizes, and attaching or detaching overlay views. Window roots come from getRootViews, which
 * reads WindowManagerGlobal's private view list by reflection and filters it. findTopDecorView,
 * getFrontRootView, getTopPopupRoot and hasOverlay all build on that list, and addViewToDecor uses
 * hasOverlay to choose its parent. The current activity comes from AppInspector. Reflection into
 * private View, TextView and Editor fields reaches listeners, window callbacks and the cursor
 * drawable, and failures are logged or swallowed rather than thrown.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WindowViewUtils {
    /**
     * Returns the platform navigation_bar_height dimension in pixels only when the display
     * rotation is Surface.ROTATION_270 (value 3); any other rotation, a null context or any
     * exception gives 0.
     */
    public static int getNavigationBarHeight(Context context) {
        if (context == null)
            return 0;
        try {
            Display display;
            // API 30+ takes the display from the context itself; older levels go through the
            // application's WindowManager default display.
            if (Build.VERSION.SDK_INT >= 30)
                display = context.getDisplay();
            else
                display = ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
            // Only reported when the display is rotated to 270 degrees
            if (display != null && display.getRotation() == 3) {
                Resources resources = context.getApplicationContext().getResources();
                // getIdentifier returns 0 when the dimen is not defined, which the next line maps
                // to a height of 0.
                int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                return (resourceId > 0) ? resources.getDimensionPixelSize(resourceId) : 0;
            }
        } catch (Exception exception) {}
        return 0;
    }

    /**
     * Builds a label for a non-null view: the first text found in its subtree, else the resource
     * entry name of its id, else its class simple name. If the resource lookup throws, the id is
     * used as a decimal string.
     */
    public static String getViewText(View view) {
        String text = getTextRecursive(new WeakReference<View>(view));
        // The else below belongs to the inner if, so an id of 1000 or less skips the resource
        // lookup and falls back to the simple class name.
        if (TextUtils.isEmpty(text))
            if (view.getId() > 1000) {
                try {
                    text = view.getResources().getResourceEntryName(view.getId());
                } catch (Exception exception) {
                    SynoTorLog.error("exception. message: %s", new Object[] { exception.getMessage() });
                    text = "" + view.getId();
                }
            } else {
                text = view.getClass().getSimpleName();
            }
        // Callers always get a non-null string.
        return (text != null) ? text : "";
    }

    /**
     * Returns the current activity when there is one, otherwise the application context, otherwise
     * null.
     */
    public static Context getAppContext() {
        Context context = AppInspector.getInstance().findCurrentActivity();
        if (context == null) {
            Application application = ApplicationHolder.getApplication();
            context = (application != null) ? application.getApplicationContext() : null;
        }
        return context;
    }

    /**
     * Maps the application's densityDpi to a resource bucket name. For example 420 dpi gives
     * xxhdpi and 213 gives hdpi. An unlisted value such as 300, a missing application or an
     * exception while reading metrics keeps the default xhdpi.
     */
    public static String getDensityBucket() {
        String densityBucket = "xhdpi";
        Context context = null;
        try {
            Application application = ApplicationHolder.getApplication();
            if (application != null)
                context = application.getApplicationContext();
            if (context != null)
                switch (context.getResources().getDisplayMetrics().densityDpi) {
                    case 160:
                        densityBucket = "mdpi";
                        break;
                    case 213:
                    case 240:
                        densityBucket = "hdpi";
                        break;
                    case 280:
                    case 320:
                        densityBucket = "xhdpi";
                        break;
                    case 360:
                    case 400:
                    case 420:
                    case 480:
                        densityBucket = "xxhdpi";
                        break;
                    case 560:
                    case 640:
                        densityBucket = "xxxhdpi";
                        break;
                }
        } catch (Exception exception) {
            SynoTorLog.error(exception.toString());
        }
        return densityBucket;
    }

    /**
     * Returns the window roots large enough to matter, in WindowManagerGlobal order;
     * getFrontRootView and findTopDecorView treat the last element as the front window. If
     * filtering leaves nothing, the current activity's decor view is returned alone, and the
     * result is never null.
     */
    @SuppressLint({"PrivateApi"})
    public static List<View> getRootViews() {
        List<View> views = null;
        // The window root views are only reachable through WindowManagerGlobal's private state
        try {
            Class<?> clazz = Class.forName("android.view.WindowManagerGlobal");
            Method method = clazz.getMethod("getInstance");
            // getInstance is static, so invoke takes a null receiver.
            Object instance = method.invoke(null);
            try {
                Field field = clazz.getDeclaredField("mViews");
                field.setAccessible(true);
                Object viewsObject = field.get(instance);
                // The mViews field is handled as either a List or a View[]; any other type gives
                // an empty list.
                if (viewsObject instanceof List) {
                    views = (List) field.get(instance);
                } else if (viewsObject instanceof View[]) {
                    views = Arrays.asList((View[]) field.get(instance));
                } else {
                    views = new ArrayList<>();
                }
            } catch (Exception exception) {}
        } catch (Exception e) {
            SynoTorLog.error(e.toString());
        }
        ArrayList<View> filteredViews = new ArrayList<>();
        if (views != null) {
            // The mWindow validation only runs above API 23; at 23 and below, size alone decides.
            boolean performValidation = (Build.VERSION.SDK_INT > 23);
            int minimumWidth = 20;
            int minimumHeight = 20;
            // Minimum sizes are percentages of the screen, taken from the remote config when it
            // exists, else 20 percent.
            AppDefinition deviceConfig = AppInspector.getInstance().remoteConfig;
            if (deviceConfig != null) {
                minimumWidth = deviceConfig.windowMinWidth;
                minimumHeight = deviceConfig.windowMinHeight;
            }
            Point screenSize = getScreenSize();
            // Example: a 1080x2340 screen with the 20 percent defaults gives thresholds of 216 and
            // 468 px. A root must exceed at least one threshold, wider or taller, to be kept.
            int minimumWidthPx = screenSize.x * minimumWidth / 100;
            int minimumHeightPx = screenSize.y * minimumHeight / 100;
            for (View view : views) {
                try {
                    // Roots whose first child belongs to a finishing activity are dropped before
                    // any size check.
                    if (view instanceof ViewGroup &&
                            ((ViewGroup) view).getChildCount() > 0) {
                        View child = ((ViewGroup) view).getChildAt(0);
                        if (child.getContext() instanceof Activity &&
                                ((Activity) child.getContext()).isFinishing())
                            continue;
                    }
                    if (view.getWidth() > minimumWidthPx || view.getHeight() > minimumHeightPx)
                        if (performValidation) {
                            // getDeclaredField only looks at the root's exact class, so roots
                            // whose class does not declare mWindow throw here and go to the catch
                            // below; roots whose mWindow is null are skipped.
                            Field field = view.getClass().getDeclaredField("mWindow");
                            field.setAccessible(true);
                            Window window = (Window) field.get(view);
                            if (window == null)
                                continue;
                            filteredViews.add(view);
                        } else {
                            filteredViews.add(view);
                        }
                } catch (Exception exception) {
                    try {
                        // Roots that failed above are still kept when their first child's class
                        // name contains PopupBackgroundView.
                        if (view instanceof ViewGroup &&
                                ((ViewGroup) view).getChildCount() > 0 &&
                                ((ViewGroup) view).getChildAt(0).getClass().toString().contains("PopupBackgroundView"))
                            filteredViews.add(view);
                    } catch (Exception exception1) {
                        SynoTorLog.error("Failed to get root " + exception1.getMessage());
                    }
                }
            }
        }
        try {
            Activity lastResumedActivity = AppInspector.getInstance().findCurrentActivity();
            // Fallback when no root passed: the decor view of the current, non-finishing activity,
            // if it has been created.
            if (filteredViews.isEmpty() && lastResumedActivity != null && !lastResumedActivity.isFinishing()) {
                View decor = lastResumedActivity.getWindow().peekDecorView();
                if (decor != null)
                    filteredViews.add(decor);
            }
        } catch (Exception exception) {
            SynoTorLog.error("failed to add decorView " + exception.getMessage());
        }
        return filteredViews;
    }

    /**
     * True when the top window root, popups included, is not at screen origin (0,0), such as a
     * dialog window placed at (48, 600). Without an activity or a root it returns false.
     */
    public static boolean isTopRootViewOffset() {
        Activity activity = AppInspector.getInstance().findCurrentActivity();
        if (activity == null)
            return false;
        View view = findTopDecorView(activity, true);
        if (view == null)
            return false;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[0] != 0 || location[1] != 0;
    }

    /**
     * Checks whether the view is the root view of a DialogFragment's view, searching in order:
     * support-library fragments, framework back-stack entries, then on API 26+ all framework
     * fragments. Any exception is logged and gives false.
     */
    public static boolean isRootOfDialog(View view) {
        try {
            Activity activity = AppInspector.getInstance().findCurrentActivity();
            if (activity != null) {
                if (activity instanceof FragmentActivity) {
                    List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
                    if (fragments != null && !fragments.isEmpty()) {
                        for (Fragment fragment : fragments) {
                            if (fragment instanceof DialogFragment &&
                                    fragment.getView() != null && view
                                    .equals(fragment.getView().getRootView()))
                                return true;
                        }
                    }
                }
                FragmentManager manager = activity.getFragmentManager();
                if (manager == null)
                    return false;
                try {
                    // Framework fragments are looked up by back-stack entry id; an exception in
                    // this loop is ignored so the API 26 scan below still runs.
                    for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
                        android.app.Fragment fragment = manager.findFragmentById(manager.getBackStackEntryAt(i)
                                .getId());
                        if (fragment instanceof android.app.DialogFragment &&
                                fragment.getView() != null && view
                                .equals(fragment.getView().getRootView()))
                            return true;
                    }
                } catch (Exception exception) {}
                // FragmentManager.getFragments exists only from API 26, hence the version check.
                if (Build.VERSION.SDK_INT >= 26) {
                    List<android.app.Fragment> fragments = manager.getFragments();
                    if (fragments != null && !fragments.isEmpty()) {
                        for (android.app.Fragment fragment : fragments) {
                            if (fragment instanceof android.app.DialogFragment &&
                                    fragment.getView() != null && view
                                    .equals(fragment.getView().getRootView()))
                                return true;
                        }
                    }
                }
            }
        } catch (Exception exception) {
            SynoTorLog.error(exception.getMessage());
        }
        return false;
    }

    /**
     * Converts x, y into coordinates relative to the front root view, or to the activity's decor
     * view when there is no root. For activities that ViewHelper3 does not report as action-bar
     * activities, the android.R.id.content child is used when present. Example: content at window
     * offset (0, 210) maps (100, 500) to (100, 290). With no activity or root, (0,0) is returned.
     */
    public static Point toWindowPoint(int x, int y) {
        Point relativePoint = new Point();
        try {
            Activity activity = AppInspector.getInstance().findCurrentActivity();
            if (activity == null)
                return relativePoint;
            boolean isActionBarActivity = ViewHelper3.isActionBarActivity(activity);
            View rootView = getFrontRootView();
            if (rootView == null) {
                View decorView = activity.getWindow().peekDecorView();
                if (decorView != null)
                    rootView = decorView;
            }
            if (rootView == null)
                return relativePoint;
            if (!isActionBarActivity) {
                View contentRoot = rootView.findViewById(android.R.id.content);
                if (contentRoot != null)
                    rootView = contentRoot;
            }
            relativePoint = new Point();
            try {
                int[] offset = new int[2];
                // The offset is the root's position inside its own window, from
                // getLocationInWindow, not its position on screen.
                rootView.getLocationInWindow(offset);
                relativePoint.x = x - offset[0];
                relativePoint.y = y - offset[1];
            } catch (Exception e) {
                SynoTorLog.error(e
                        .getMessage());
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
        return relativePoint;
    }

    /**
     * An activity counts as ready when its window and decor view exist. Without a decor view, an
     * AppCompatActivity whose lifecycle is at least CREATED also counts. Any other case, or any
     * throwable, returns false.
     */
    public static boolean isActivityReady(Activity activity) {
        try {
            if (activity.getWindow() == null || activity.getWindow().peekDecorView() == null)
                if (!(activity instanceof androidx.appcompat.app.AppCompatActivity) || !((AppCompatActivity)activity)
                        .getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED))
                    return false;
            return true;
        } catch (Throwable e) {
            SynoTorLog.error(e.getMessage());
        }
        return false;
    }

    /**
     * Reads text from one non-group view: an EditText gives its hint, other TextViews their text
     * or content description, and a Spinner its selected String item or else the text of its
     * selected item view. Other view types and a cleared reference give "".
     */
    public static String getTextFromView(WeakReference<View> viewWeakReference) {
        try {
            // EditText is tested first because it is a TextView subclass and would otherwise take
            // the TextView branch.
            if (!(viewWeakReference.get() instanceof EditText)) {
                if (viewWeakReference.get() instanceof TextView)
                    return getTextOrDescription((TextView)viewWeakReference.get());
                if (viewWeakReference.get() instanceof Spinner) {
                    Spinner select = (Spinner)viewWeakReference.get();
                    try {
                        Object item = select.getSelectedItem();
                        if (item instanceof String && !TextUtils.isEmpty((String)item))
                            return (String)item;
                        View v = select.getSelectedView();
                        // Going through getViewText lets a custom item layout supply its text, or
                        // its id name or class name when it has none.
                        return (v != null) ? getViewText(v) : "";
                    } catch (Exception e) {
                        SynoTorLog.error(e.toString());
                        return "";
                    }
                }
                return "";
            }
            EditText edit = (EditText)viewWeakReference.get();
            try {
                // getHint may return null; the resulting NullPointerException is caught and mapped
                // to "".
                return edit.getHint().toString();
            } catch (Exception e) {
                return "";
            }
        } catch (Exception e) {
            SynoTorLog.error("failed to extractTextFromSimpleView " + e.getMessage());
            return "";
        }
    }

    /**
     * Depth-first search for a view whose own text equals the string exactly: an EditText compares
     * its hint, other TextViews their text or content description, and groups recurse into their
     * children. A null text never matches, since equals(null) is false.
     */
    public static boolean containsText(View view, String text) {
        if (view == null)
            return false;
        if (view instanceof EditText) {
            EditText edit = (EditText)view;
            String hint = "";
            try {
                hint = edit.getHint().toString();
            } catch (Exception e) {}
            return hint.equals(text);
        }
        if (view instanceof TextView)
            return getTextOrDescription((TextView)view).equals(text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (containsText(child, text))
                    return true;
            }
        }
        return false;
    }

    /**
     * Tints an EditText's cursor by loading TextView's private cursor drawable resource, applying
     * an SRC_IN color filter, and writing it into the Editor's mCursorDrawable field. Any
     * reflection failure, such as an absent field, is swallowed before that field is written,
     * leaving the cursor as it was.
     */
    public static void setCursorColor(EditText view, int color) {
        // Tints the cursor through TextView's private editor fields
        try {
            Field cursorDrawable = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorDrawable.setAccessible(true);
            int cursorDrawableRes = cursorDrawable.getInt(view);
            Field editor = TextView.class.getDeclaredField("mEditor");
            editor.setAccessible(true);
            Object editorObject = editor.get(view);
            Context context = view.getContext();
            Drawable dr = ContextCompat.getDrawable(context, cursorDrawableRes);
            if (dr != null)
                dr.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            // Both slots of the editor's cursor drawable array receive the same tinted drawable;
            // if the drawable failed to load they both hold null.
            Drawable[] drawables = { dr, dr };
            Field drawablesField = editorObject.getClass().getDeclaredField("mCursorDrawable");
            drawablesField.setAccessible(true);
            drawablesField.set(editorObject, drawables);
        } catch (Exception exception) {}
    }

    /**
     * Uses the system display density, not the app's, and truncates: 10 dp at density 2.75 gives
     * 27 px.
     */
    public static int dpToPx(int dp) {
        return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Scales the color's existing alpha by the factor rather than replacing it. Example:
     * 0x80FF0000 has alpha 128, and a factor of 0.5 gives round(64.0), so 64.
     */
    public static int withAlpha(int color, float alpha) {
        return Color.argb(Math.round(alpha * Color.alpha(color)),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Subtracts a system-bar view from the size along the axis it spans. A view narrower than it
     * is tall, a side bar, reduces x; otherwise y is reduced. Example: 1080x2340 with a 1080x63
     * status bar gives 1080x2277. If the subtraction would give zero or less, the original value
     * is kept.
     */
    public static Point adjustForViewSize(Point screenSize, View view) {
        int xres = screenSize.x;
        int yres = screenSize.y;
        int width = view.getWidth();
        int height = view.getHeight();
        if (width < height) {
            xres = screenSize.x - view.getWidth();
            if (xres <= 0)
                xres = screenSize.x;
        } else {
            yres = screenSize.y - view.getHeight();
            if (yres <= 0)
                yres = screenSize.y;
        }
        return new Point(xres, yres);
    }

    /**
     * An AdapterView only holds children for visible rows, so an adapter position maps to child
     * index position minus first. Example: first visible 12 with 5 children covers 12 to 16;
     * position 14 returns child 2, and 17 returns null.
     */
    public static View getAdapterChildAt(int position, AdapterView adapterView) {
        int first = adapterView.getFirstVisiblePosition();
        int last = first + adapterView.getChildCount() - 1;
        if (position < first || position > last)
            return null;
        return adapterView.getChildAt(position - first);
    }

    /**
     * Walks the window roots from front to back and returns the first match: a PopupDecorView when
     * popups are allowed, a DialogFragment root, or a DecorView whose first child's context is a
     * focused, non-finishing activity or is not an Activity at all. Roots tagged SYNOTOR_VIEW are
     * excluded from that last case. Falls back to the activity's own decor view, which is null
     * before it is created.
     */
    public static View findTopDecorView(Activity activity, boolean popupDecorViewAllowed) {
        List<View> views = getRootViews();
        for (int index = views.size() - 1; index >= 0; index--) {
            View view = views.get(index);
            if (popupDecorViewAllowed &&
                    view.getClass().toString().contains("PopupDecorView"))
                return view;
            if (isRootOfDialog(view))
                return view;
            // These are substring matches on the class name, so PopupDecorView also contains
            // DecorView and has to be excluded explicitly.
            if (!view.getClass().toString().contains("DecorView") ||
                    view.getClass().toString().contains("PopupDecorView"))
                continue;
            // Roots whose class name contains DecorView are cast to ViewGroup; a root that is not
            // a group would throw ClassCastException out of this method.
            View child = ((ViewGroup) view).getChildAt(0);
            if (child != null && child.getContext() != null) {
                // Activity-backed roots that are unfocused or finishing are skipped rather than
                // returned.
                if (child.getContext() instanceof Activity) {
                    if (((Activity) child.getContext()).hasWindowFocus() &&
                            !((Activity) child.getContext()).isFinishing())
                        return view;
                } else if (view.getTag() == null ||
                        !view.getTag().equals("SYNOTOR_VIEW")) {
                    // Windows that hold the SDK's own views are skipped
                    return view;
                }
            }
        }
        return activity.getWindow().peekDecorView();
    }

    /**
     * Returns the nearest ancestor that is an instance of any given type, or null when the walk
     * runs out of parents. The view itself is never tested, only its parents. A matching
     * ViewParent that is not a View makes the cast throw, which also gives null.
     */
    public static View findAncestorOf(View view, Class... viewTypes) {
        try {
            ViewParent parent = view.getParent();
            boolean match = false;
            while (parent != null && !match) {
                for (Class<?> viewType : viewTypes) {
                    if (viewType.isInstance(parent))
                        match = true;
                }
                if (!match)
                    parent = parent.getParent();
            }
            return (View)parent;
        } catch (Exception exception1) {}
        return null;
    }

    /**
     * Pre-order depth-first search: returns the view itself if it matches, else the first match
     * among descendants in child order. Null when nothing matches or on exception.
     */
    public static View findChildOfClass(Class viewType, View view) {
        if (view == null)
            return null;
        try {
            if (viewType.isInstance(view))
                return view;
            if (view instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup)view;
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = findChildOfClass(viewType, parent.getChildAt(i));
                    if (child != null)
                        return child;
                }
            }
        } catch (Exception exception) {
            SynoTorLog.error(exception
                    .getMessage());
        }
        return null;
    }

    /**
     * Returns the direct child of the container whose subtree holds a view with exactly this text,
     * as containsText decides, not the matching view itself.
     */
    public static View findChildByText(String text, ViewGroup container) {
        if (text == null)
            return null;
        for (int index = 0; index < container.getChildCount(); index++) {
            View view = container.getChildAt(index);
            if (containsText(view, text))
                return view;
        }
        return null;
    }

    /**
     * Returns null with no activity or window, or before the decor view is created, since
     * peekDecorView does not create it.
     */
    public static ViewGroup getDecorView(Activity activity) {
        return (activity != null && activity.getWindow() != null) ? (ViewGroup)activity
                .getWindow().peekDecorView() : null;
    }

    /**
     * Parses a color string with Color.parseColor and scales its alpha through withAlpha;
     * "#FF0000" with 0.5 gives alpha round(127.5), so 128. An empty or null string gives
     * transparent 0 when alpha is 0, otherwise null. Strings that fail to parse give null.
     */
    public static Integer parseColorWithAlpha(String color, float alpha) {
        if (TextUtils.isEmpty(color))
            return (alpha == 0.0F) ? Integer.valueOf(0) : null;
        try {
            int resultColor = Color.parseColor(color);
            return Integer.valueOf(withAlpha(resultColor, alpha));
        } catch (Exception exception) {
            SynoTorLog.error(exception.getMessage());
            return null;
        }
    }

    /**
     * Falls back to the content description only when the text is empty; returns "" if reading
     * fails.
     */
    public static String getTextOrDescription(TextView textView) {
        try {
            String text = textView.getText().toString();
            if (text.isEmpty() && textView
                    .getContentDescription() != null)
                text = textView.getContentDescription().toString();
            return text;
        } catch (Exception exception) {
            SynoTorLog.error(exception.toString());
            return "";
        }
    }

    /**
     * Keeps at most maxLength characters; null or empty input is returned as it is, and maxLength
     * must not be negative, since substring throws for a negative end.
     */
    public static String truncateText(String text, int maxLength) {
        return (TextUtils.isEmpty(text) || text.length() <= maxLength) ? text : text.substring(0, maxLength);
    }

    /**
     * Attaches the view to the top non-popup window root when drawOnTop is set or no overlay is
     * showing, otherwise to the activity's own decor view. A view held by another parent is
     * detached first, and one already in the chosen root is left alone. Errors are logged, not
     * thrown.
     */
    public static void addViewToDecor(Activity activity, View view, boolean drawOnTop) {
        if (view == null)
            return;
        try {
            ViewGroup root = (drawOnTop || !hasOverlay()) ? (ViewGroup)getDecorRootView(activity) : (ViewGroup)activity
                    .getWindow().peekDecorView();
            // Comparing parents first avoids removing and re-adding a view already attached to the
            // chosen root.
            if (view.getParent() != root) {
                if (view.getParent() != null)
                    ((ViewGroup)view.getParent()).removeView(view);
                if (root != null)
                    root.addView(view);
            }
        } catch (Exception exception) {
            SynoTorLog.error("failed to add view to decor: %s", new Object[] { exception.getMessage() });
        }
    }

    public static void setViewBackground(View view, Drawable drawable) {
        if (view != null && drawable != null)
            view.setBackground(drawable);
    }

    /**
     * Writes the listener straight into View's private ListenerInfo.mOnTouchListener when the view
     * already has a ListenerInfo, and otherwise calls setOnTouchListener. Any Throwable from the
     * reflection path, Errors included, is logged and falls back to setOnTouchListener.
     */
    public static void setOnTouchListenerCompat(View view, View.OnTouchListener listener) {
        try {
            Object listenerInfo = getListenerInfo(view);
            if (listenerInfo != null) {
                Class<?> listenerInfoClass = Class.forName("android.view.View$ListenerInfo");
                Field listenerField = listenerInfoClass.getDeclaredField("mOnTouchListener");
                if (listenerField != null) {
                    listenerField.setAccessible(true);
                    listenerField.set(listenerInfo, listener);
                }
            } else {
                view.setOnTouchListener(listener);
            }
        } catch (Throwable throwable) {
            SynoTorLog.error(throwable.getMessage());
            try {
                view.setOnTouchListener(listener);
            } catch (Exception exception1) {
                SynoTorLog.error(exception1.getMessage());
            }
        }
    }

    /**
     * Replaces the Window.Callback of the window stored in the root's private mWindow field.
     * getDeclaredField only looks at the root's exact class, so a root whose own class does not
     * declare mWindow is logged and left unchanged.
     */
    public static void setWindowCallback(View originalView, Window.Callback windowCallback) {
        try {
            Field windowField = originalView.getClass().getDeclaredField("mWindow");
            windowField.setAccessible(true);
            Window originalWindow = (Window)windowField.get(originalView);
            if (originalWindow != null)
                originalWindow.setCallback(windowCallback);
        } catch (Exception exception) {
            SynoTorLog.error(exception.getMessage());
        }
    }

    /**
     * Headroom is the heap limit minus the heap in use, total minus free. Example: max 256 MB,
     * total 120 MB and free 20 MB give 156 MB, compared in bytes against desiredHeadroom.
     */
    public static boolean hasFreeMemory(double desiredHeadroom) {
        try {
            Runtime runtime = Runtime.getRuntime();
            float headroom = (float)runtime.maxMemory() - (float)(runtime.totalMemory() - runtime.freeMemory());
            return (headroom > desiredHeadroom);
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
        return false;
    }

    /**
     * Deletes children depth-first before the directory itself and stops at the first failure,
     * which can leave part of the tree deleted. A target that does not exist gives false from
     * delete().
     */
    public static boolean deleteRecursively(File targetDir) {
        try {
            if (targetDir.isDirectory()) {
                // list() returns null on an I/O error; the directory's own delete then fails if it
                // still has entries.
                String[] children = targetDir.list();
                if (children != null)
                    for (String fileName : children) {
                        boolean success = deleteRecursively(new File(targetDir, fileName));
                        if (!success)
                            return false;
                    }
            }
            return targetDir.delete();
        } catch (Exception exception) {
            SynoTorLog.error("failed to delete dir " + exception.getMessage());
            return false;
        }
    }

    /**
     * Walks the target's parent chain, wrapping each step in a new WeakReference, and returns true
     * when an ancestor equals the parent view. The target itself is never compared, so a view is
     * not its own descendant.
     */
    public static boolean isDescendantOf(WeakReference<View> parentView, WeakReference<View> targetView) {
        try {
            if (parentView.get() == null || targetView.get() == null)
                return false;
            WeakReference<View> curr = new WeakReference<>(targetView.get());
            while (curr.get() != null && ((View)curr.get()).getParent() instanceof View) {
                curr = new WeakReference<>((View)((View)curr.get()).getParent());
                if (curr.get() != null && ((View)curr.get()).equals(parentView.get()))
                    return true;
            }
        } catch (Exception exception) {
            SynoTorLog.error(exception.getMessage());
        }
        return false;
    }

    /**
     * Puts the given width or height on the side or sides the rotation selects and returns them as
     * {left, right, top, bottom}. Example: 180 with width 40 gives {40, 0, 0, 0}; 135 with width
     * 40 and height 30 gives {40, 0, 0, 30}. Rotations not listed, negatives included, get the
     * same layout as 270, with the height on the right.
     */
    public static int[] getInsetsForRotation(int rotation, int width, int height) {
        int insetsTop, insetsBottom, insetsLeft, insetsRight;
        switch (rotation) {
            case 0:
                insetsTop = width;
                insetsLeft = 0;
                insetsRight = 0;
                insetsBottom = 0;
                break;
            case 90:
                insetsTop = 0;
                insetsLeft = 0;
                insetsRight = 0;
                insetsBottom = height;
                break;
            case 180:
                insetsTop = 0;
                insetsLeft = width;
                insetsRight = 0;
                insetsBottom = 0;
                break;
            case 270:
                insetsTop = 0;
                insetsLeft = 0;
                insetsRight = height;
                insetsBottom = 0;
                break;
            case 135:
                insetsTop = 0;
                insetsLeft = width;
                insetsRight = 0;
                insetsBottom = height;
                break;
            case 225:
                insetsTop = 0;
                insetsLeft = width;
                insetsRight = height;
                insetsBottom = 0;
                break;
            case 315:
                insetsTop = width;
                insetsLeft = 0;
                insetsRight = height;
                insetsBottom = 0;
                break;
            case 45:
                insetsTop = width;
                insetsLeft = 0;
                insetsRight = 0;
                insetsBottom = height;
                break;
            default:
                insetsTop = 0;
                insetsLeft = 0;
                insetsRight = height;
                insetsBottom = 0;
                break;
        }
        return new int[] { insetsLeft, insetsRight, insetsTop, insetsBottom };
    }

    /**
     * Returns the {x, y} point of an anchor inside a width by height box: top-left is (0,0),
     * top-right (width,0), bottom-left (0,height), bottom-right (width,height) and center
     * (width/2, height/2). Example: a 200x101 center gives (100, 50) by integer division. Unknown
     * names also give the center, and a null anchor makes the string switch throw
     * NullPointerException.
     */
    public static int[] getAnchorOffsets(String anchor, int width, int height) {
        int xoffset = 0;
        int yoffset = 0;
        int anchorIndex = -1;
        switch (anchor) {
            case "center":
                anchorIndex = 0;
                break;
            case "top-right":
                anchorIndex = 1;
                break;
            case "top-left":
                anchorIndex = 2;
                break;
            case "bottom-left":
                anchorIndex = 3;
                break;
            case "bottom-right":
                anchorIndex = 4;
                break;
        }
        switch (anchorIndex) {
            case 1:
                xoffset = width;
                yoffset = 0;
                break;
            case 2:
                xoffset = 0;
                yoffset = 0;
                break;
            case 0:
                xoffset = width / 2;
                yoffset = height / 2;
                break;
            case 3:
                xoffset = 0;
                yoffset = height;
                break;
            case 4:
                xoffset = width;
                yoffset = height;
                break;
            default:
                xoffset = width / 2;
                yoffset = height / 2;
                break;
        }
        return new int[] { xoffset, yoffset };
    }

    /**
     * Same conversion as the int overload, truncating toward zero after the multiplication.
     */
    public static int dpToPx(double dp) {
        return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Divides by the system density and truncates: 100 px at density 3.0 gives 33 dp.
     */
    public static int pxToDp(double px) {
        return (int)(px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The division is done in float because density is a float, and the result is then truncated.
     */
    public static int pxToDp(int px) {
        return (int)(px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The top window root with PopupDecorView windows excluded; addViewToDecor uses it as its
     * attach target.
     */
    public static View getDecorRootView(Activity activity) {
        return findTopDecorView(activity, false);
    }

    /**
     * The content group of the front window root, or null when there is no root, no current
     * activity, or the root is not a ViewGroup.
     */
    public static ViewGroup getContentGroup() {
        ViewGroup contentGroup = null;
        try {
            contentGroup = getContentViewOrSelf(getFrontRootView());
        } catch (Exception exception) {
            SynoTorLog.error(exception.getMessage());
        }
        return contentGroup;
    }

    /**
     * Follows TextView's private mEditor to the Editor's mInputContentType and returns its
     * onEditorActionListener field. Returns null when the input content type is unset or a lookup
     * fails; Error subclasses are caught and logged too.
     */
    public static TextView.OnEditorActionListener getEditorActionListener(EditText editText) {
        TextView.OnEditorActionListener listener = null;
        try {
            Class<?> tvClass = Class.forName("android.widget.TextView");
            Field mEditorField = tvClass.getDeclaredField("mEditor");
            Object editor = null;
            if (mEditorField != null) {
                mEditorField.setAccessible(true);
                editor = mEditorField.get(editText);
            }
            Class<?> editorClass = Class.forName("android.widget.Editor");
            Field mInputContentTypeField = editorClass.getDeclaredField("mInputContentType");
            Object inputContentType = null;
            if (mInputContentTypeField != null) {
                mInputContentTypeField.setAccessible(true);
                inputContentType = mInputContentTypeField.get(editor);
            }
            Class<?> inputContentTypeClass = Class.forName("android.widget.Editor$InputContentType");
            Field listenerField = inputContentTypeClass.getDeclaredField("onEditorActionListener");
            if (listenerField != null && inputContentType != null) {
                listenerField.setAccessible(true);
                listener = (TextView.OnEditorActionListener)listenerField.get(inputContentType);
            }
        } catch (NoSuchFieldException e) {
            SynoTorLog.error(
                    "getOnEditorActionListener() No Such Field. " + e.getMessage());
        } catch (IllegalAccessException e) {
            SynoTorLog.error("getOnEditorActionListener() Illegal Access. " + e.getMessage());
        } catch (ClassNotFoundException e) {
            SynoTorLog.error("getOnEditorActionListener() Class Not Found. " + e.getMessage());
        } catch (Error e) {
            SynoTorLog.error(
                    "getOnEditorActionListener error " + e.getMessage());
        }
        return listener;
    }

    /**
     * Depth-first search that returns the first non-empty text in a subtree, read from leaves with
     * getTextFromView. The loop re-reads the weak reference each step and stops if it has been
     * cleared.
     */
    public static String getTextRecursive(WeakReference<View> content) {
        if (content.get() == null)
            return "";
        String text = "";
        try {
            if (content.get() instanceof ViewGroup) {
                for (int i = 0; content.get() != null && i < ((ViewGroup)content
                        .get()).getChildCount(); i++) {
                    View child = ((ViewGroup)content.get()).getChildAt(i);
                    String childText = getTextRecursive(new WeakReference<View>(child));
                    if (!TextUtils.isEmpty(childText)) {
                        text = childText;
                        break;
                    }
                }
            } else {
                text = getTextFromView(content);
            }
            // The 128-character cap applies at every level, so the final result never exceeds 128
            // characters.
            return (text.length() > 128) ? text.substring(0, 128) : text;
        } catch (Exception e) {
            SynoTorLog.error(e.toString());
            return text;
        }
    }

    /**
     * Returns displayFrame.top from ViewHelper2 for the activity's decor view. With no decor view
     * the Rect stays empty with top 0; a negative top or any exception also gives 0.
     */
    public static int getStatusBarTopOffset(Activity context) {
        if (context == null)
            return 0;
        try {
            Rect displayFrame = new Rect();
            View view = context.getWindow().peekDecorView();
            if (view != null)
                displayFrame = ViewHelper2.displayFrame(view);
            int top = displayFrame.top;
            if (top >= 0)
                return top;
        } catch (Exception exception) {}
        return 0;
    }

    /**
     * Reads the platform status_bar_height dimension in pixels, 0 when it is not defined. The
     * context is not checked, so a null context throws NullPointerException.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = context.getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    /**
     * Returns View's private mListenerInfo object; null when the field is unset or reflection
     * fails.
     */
    public static Object getListenerInfo(View view) {
        try {
            Class<?> viewClass = Class.forName("android.view.View");
            Field listenerInfoField = viewClass.getDeclaredField("mListenerInfo");
            if (listenerInfoField != null) {
                listenerInfoField.setAccessible(true);
                return listenerInfoField.get(view);
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
        return null;
    }

    /**
     * Like getTextRecursive, but joins the text of every child subtree in order without a
     * separator, then cuts the result to 300 characters. Example: children reading "Sign" and "In"
     * give "SignIn".
     */
    public static String getConcatenatedText(WeakReference<View> content) {
        if (content.get() == null)
            return "";
        String text = "";
        try {
            if (content.get() instanceof ViewGroup) {
                StringBuilder buff = new StringBuilder();
                for (int i = 0; content.get() != null && i < ((ViewGroup)content
                        .get()).getChildCount(); i++) {
                    View child = ((ViewGroup)content.get()).getChildAt(i);
                    String childText = getConcatenatedText(new WeakReference<View>(child));
                    if (!TextUtils.isEmpty(childText)) {
                        buff.append(childText);
                        // The length check runs after appending, so the buffer can pass 300 before
                        // the final cut.
                        if (buff.length() >= 300)
                            break;
                    }
                }
                text = buff.toString();
            } else {
                text = getTextFromView(content);
            }
            return (text.length() > 300) ? text.substring(0, 300) : text;
        } catch (Exception e) {
            SynoTorLog.error(e.toString());
            return text;
        }
    }

    /**
     * Falls back to the portrait status_bar_height when the platform defines no landscape
     * dimension.
     */
    public static int getStatusBarHeightLandscape(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height_landscape", "dimen", "android");
        if (resourceId > 0)
            return context.getResources().getDimensionPixelSize(resourceId);
        return getStatusBarHeight(context);
    }

    /**
     * Pre-order search of the subtree for the first view whose class name contains DialogLayout;
     * null when none is found or the reference has been cleared.
     */
    public static View findDialogLayout(WeakReference<View> view) {
        try {
            if (view.get() != null && view.get().getClass().toString().contains("DialogLayout"))
                return view.get();
            if (view.get() instanceof ViewGroup) {
                for (int i = 0; view.get() != null && i < ((ViewGroup)view
                        .get()).getChildCount(); i++) {
                    WeakReference<View> weakChild = new WeakReference<View>(((ViewGroup)view
                            .get()).getChildAt(i));
                    View foundLayout = findDialogLayout(weakChild);
                    if (foundLayout != null)
                        return foundLayout;
                }
            }
        } catch (Exception exception) {
            SynoTorLog.error(exception.getMessage());
        }
        return null;
    }

    /**
     * For activities that ViewHelper3 does not report as action-bar activities, returns the
     * android.R.id.content group inside the view; otherwise, or when none is found, the view
     * itself cast to ViewGroup. Null without a view or a current activity.
     */
    public static ViewGroup getContentViewOrSelf(View view) {
        if (view != null) {
            Activity activity = AppInspector.getInstance().findCurrentActivity();
            if (activity != null) {
                ViewGroup contentView = null;
                if (!ViewHelper3.isActionBarActivity(activity))
                    contentView = view.findViewById(android.R.id.content);
                // A view that is not a group and has no content child throws ClassCastException
                // here.
                return (contentView != null) ? contentView : (ViewGroup)view;
            }
        }
        return null;
    }

    /**
     * Decides whether the top window root is a popup or dialog rather than an activity window. It
     * returns the root when it is a PopupDecorView, a dialog-fragment root covering under 70
     * percent of the screen, or a root holding a DialogLayout. Otherwise the root is returned only
     * when its first child's context is not an Activity and, through a ContextWrapper, does not
     * wrap one directly. Without an activity or a root it returns null.
     */
    public static View getTopPopupRoot() {
        Activity activity = AppInspector.getInstance().findCurrentActivity();
        if (activity != null) {
            View view = findTopDecorView(activity, true);
            if (view == null)
                return null;
            if (view.getClass().toString().contains("PopupDecorView"))
                return view;
            if (isSmallView(view) && isRootOfDialog(view))
                return view;
            View dialogLayout = findDialogLayout(new WeakReference<View>(view));
            if (dialogLayout != null)
                return view;
            View innerView = ((ViewGroup)view).getChildAt(0);
            if (innerView == null)
                return null;
            Context context = innerView.getContext();
            // This test must come before the ContextWrapper one, since Activity is itself a
            // ContextWrapper.
            if (context instanceof Activity)
                return null;
            // Only one level of wrapping is unwrapped: a base context that is itself a wrapper
            // around an Activity still counts as a popup.
            if (context instanceof android.content.ContextWrapper)
                return (((ContextWrapper)innerView.getContext()).getBaseContext() instanceof Activity) ? null : view;
            return (context != null) ? view : null;
        }
        return null;
    }

    /**
     * The last entry of getRootViews is taken as the front window; null when the list is empty or
     * the call fails.
     */
    public static View getFrontRootView() {
        try {
            // The cast holds because getRootViews always returns an ArrayList.
            ArrayList<View> views = (ArrayList)getRootViews();
            return !views.isEmpty() ? views.get(views.size() - 1) : null;
        } catch (Exception e) {
            SynoTorLog.error("failed to getFrontRootView " + e.getMessage());
            return null;
        }
    }

    /**
     * Climbs to the ancestor directly under a DecorView. It stops early at a DialogLayout or when
     * the parent is not a View.
     */
    public static View getRootBelowDecor(View view) {
        // The DecorView test is a substring match, so a PopupDecorView parent also stops the
        // climb.
        while (view.getParent() instanceof View && !view.getParent().getClass().toString().contains("DecorView") &&
                !view.getClass().toString().contains("DialogLayout")) {
            try {
                view = (View)view.getParent();
            } catch (Exception exception) {}
        }
        return view;
    }

    /**
     * Configuration.ORIENTATION_LANDSCAPE is 2; a null context gives false.
     */
    public static boolean isLandscape(Context context) {
        return (context != null && context.getResources().getConfiguration().orientation == 2);
    }

    /**
     * Full display size, system bars included, from getRealSize on the current activity's default
     * display; (0,0) without an activity or on error.
     */
    public static Point getScreenRealSize() {
        Point screenSize = new Point();
        try {
            Context context = AppInspector.getInstance().findCurrentActivity();
            if (context != null) {
                WindowManager windowManager = (WindowManager)context.getSystemService("window");
                Display display = windowManager.getDefaultDisplay();
                display.getRealSize(screenSize);
            }
        } catch (Exception e) {
            SynoTorLog.error("Can't get screen size: " + e.getMessage());
        }
        return screenSize;
    }

    public static View.OnTouchListener getOnTouchListener(View view) {
        try {
            Object listenerInfo = getListenerInfo(view);
            Class<?> listenerInfoClass = Class.forName("android.view.View$ListenerInfo");
            Field listenerField = listenerInfoClass.getDeclaredField("mOnTouchListener");
            if (listenerField != null && listenerInfo != null) {
                listenerField.setAccessible(true);
                return (View.OnTouchListener)listenerField.get(listenerInfo);
            }
        } catch (NoSuchFieldException e) {
            SynoTorLog.error("getOnTouchListener() No Such Field. " + e.getMessage());
        } catch (IllegalAccessException e) {
            SynoTorLog.error("getOnTouchListener() Illegal Access. " + e.getMessage());
        } catch (ClassNotFoundException e) {
            SynoTorLog.error("getOnTouchListener() Class Not Found. " + e.getMessage());
        }
        return null;
    }

    /**
     * Usable window size: on API 30+ the current window bounds minus system-bar insets, counted
     * whether or not the bars are visible; earlier levels use the default display metrics.
     * Example: bounds of 1080x2400 with 63 px and 126 px bar insets give 1080x2211. Without an
     * activity the size is (0,0), which makes the getRootViews thresholds and isSmallView
     * threshold 0.
     */
    public static Point getScreenSize() {
        Point screenSize = new Point();
        try {
            Activity activity = AppInspector.getInstance().findCurrentActivity();
            if (activity != null)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
                    Insets insets = (windowMetrics.getWindowInsets()).getInsetsIgnoringVisibility(
                            WindowInsets.Type.systemBars());
                    screenSize.x = windowMetrics.getBounds().width() - insets.left - insets.right;
                    screenSize.y = windowMetrics.getBounds().height() - insets.top - insets.bottom;
                } else {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    WindowManager wm = activity.getWindowManager();
                    Display display = wm.getDefaultDisplay();
                    display.getMetrics(displayMetrics);
                    screenSize.x = displayMetrics.widthPixels;
                    screenSize.y = displayMetrics.heightPixels;
                }
        } catch (Exception e) {
            SynoTorLog.error("Can't get screen size: " + e.getMessage());
        }
        return screenSize;
    }

    /**
     * Starts from the root view's size and subtracts the status and navigation bar background
     * views found inside it; a null or zero-sized root falls back to getScreenSize.
     */
    public static Point getUsableViewSize(View rootview) {
        Point screenSize;
        int width = (rootview != null) ? rootview.getWidth() : 0;
        int height = (rootview != null) ? rootview.getHeight() : 0;
        if (width != 0 && height != 0) {
            // The status bar is applied first, then the navigation bar. Example: a 1080x2400 root
            // with a 1080x63 status bar and a 1080x126 navigation bar gives 1080x2211.
            View bottomBar = (rootview != null) ? rootview.findViewById(android.R.id.navigationBarBackground) : null;
            View topBar = (rootview != null) ? rootview.findViewById(android.R.id.statusBarBackground) : null;
            screenSize = new Point(width, height);
            if (topBar != null)
                screenSize = adjustForViewSize(screenSize, topBar);
            if (bottomBar != null)
                screenSize = adjustForViewSize(screenSize, bottomBar);
        } else {
            screenSize = getScreenSize();
        }
        return screenSize;
    }

    public static boolean hasPopupRoot() {
        return (getTopPopupRoot() != null);
    }

    /**
     * Screen rectangle of the view from getLocationOnScreen. When a coordinate is 0, the view's
     * own x or y, relative to its parent and truncated, is used if positive. Example: on screen at
     * (0, 300) with getX 24.6, left becomes 24 and the rect is (24, 300, 24+w, 300+h).
     */
    public static RectF getScreenBounds(View view) {
        int[] coords = new int[2];
        view.getLocationOnScreen(coords);
        float left = coords[0];
        if (left == 0.0F)
            if (view.getX() > 0.0F)
                left = (int)view.getX();
        float top = coords[1];
        if (top == 0.0F)
            if (view.getY() > 0.0F)
                top = (int)view.getY();
        float width = view.getWidth();
        float height = view.getHeight();
        return new RectF(left, top, left + width, top + height);
    }

    /**
     * Narrower than hasPopupRoot: only PopupDecorView windows count, not dialogs.
     */
    public static boolean isPopupShowing() {
        View root = getTopPopupRoot();
        return (root != null && root.getClass().toString().contains("PopupDecorView"));
    }

    /**
     * A root counts as small when its area is under 70 percent of the getScreenSize area. Example:
     * on 1080x2211 the threshold is 1,671,516 px, so a 900x1200 window, 1,080,000 px, is small.
     * With no activity the threshold is 0 and nothing is small.
     */
    public static boolean isSmallView(View rootView) {
        if (rootView == null)
            return false;
        Point screenSize = getScreenSize();
        float areaThreshold = (screenSize.x * screenSize.y) * 0.7F;
        int width = rootView.getWidth();
        int height = rootView.getHeight();
        float area = (width * height);
        return (area < areaThreshold);
    }

    /**
     * Detaches the view from whatever parent holds it, not only a decor view; a parent that is not
     * a ViewGroup throws ClassCastException, which is logged.
     */
    public static void removeFromDecor(View view) {
        try {
            if (view != null && view.getParent() != null)
                ((ViewGroup)view.getParent()).removeView(view);
        } catch (Exception exception) {
            SynoTorLog.error("failed to remove view from decor: %s", new Object[] { exception
                    .getMessage() });
        }
    }

    /**
     * An overlay counts as showing when there is a popup root, or when the front window root
     * covers under 70 percent of the screen; addViewToDecor uses this to choose its parent.
     */
    public static boolean hasOverlay() {
        boolean overlayVisible = hasPopupRoot();
        if (!overlayVisible) {
            View rootView = getFrontRootView();
            if (rootView != null)
                overlayVisible = isSmallView(rootView);
        }
        return overlayVisible;
    }

    /**
     * Counterpart of setWindowCallback: reads the Window.Callback through the root's private
     * mWindow field. A root whose class does not declare mWindow returns null without logging, and
     * other failures are logged and return null.
     */
    public static Window.Callback getWindowCallback(View view) {
        try {
            Field windowField = view.getClass().getDeclaredField("mWindow");
            windowField.setAccessible(true);
            Window window = (Window)windowField.get(view);
            return (window != null) ? window.getCallback() : null;
        } catch (Exception e) {
            if (!(e instanceof NoSuchFieldException)) {
                SynoTorLog.error(e
                        .getMessage());
                return null;
            }
            return null;
        }
    }
}
