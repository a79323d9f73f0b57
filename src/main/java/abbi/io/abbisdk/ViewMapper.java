/*
 * Builds a CaptureTask describing a view chosen in the current activity. A remote flag picks
 * between two sources: selector rules from ViewInspector, or fields read from the view (id,
 * resource name, content description, text, class, parent index, dialog flag, element path). A
 * view inside an AdapterView or RecyclerView also carries the container's description, built by
 * this same method, plus its adapter position. Each non-null result gets the activity name and
 * current view. No current activity, an unknown method value or an exception gives null.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.api.ApiManager;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import fr.minetor.pro.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class ViewMapper {

    public static CaptureTask buildViewInfo(View view, boolean isFramentView) {
        CaptureTask viewInfo = null;
        try {
            Activity currentActivity = AppInspector.getInstance().findCurrentActivity();
            if (currentActivity == null) {
                return null;
            }

            // 1: selector built by ViewInspector, 2: attributes of the view itself
            int feMethod = 2;
            try {
                ScreenIgnoreRules screenIgnoreRules = null;
                if (AppInspector.getInstance().remoteConfig != null) {
                    screenIgnoreRules = AppInspector.getInstance().remoteConfig.feFlags;
                }
                if (screenIgnoreRules != null && screenIgnoreRules.nativeRules != null) {
                    feMethod = screenIgnoreRules.nativeRules.getFeMethod();
                }
            } catch (Exception e) {
                // Any failure reading the flags falls back to the attribute-based method.
                feMethod = 2;
            }

            if (feMethod == 1) {
                ViewInspector viewInspector = new ViewInspector(view, currentActivity, isFramentView);
                JSONObject selectorRules = viewInspector.tracker.toJson();
                viewInfo = new CaptureTask(selectorRules);
            } else if (feMethod == 2) {
                int resourceId = view.getId();

                CharSequence contentDescription = view.getContentDescription();
                String accessibilityText = TextUtils.isEmpty(contentDescription) ? null : contentDescription.toString();

                String className = currentActivity.getClass().getCanonicalName();
                // getCanonicalName is null for anonymous and local classes, so the binary name is
                // used instead.
                if (className == null) className = currentActivity.getClass().getName();

                WeakReference<View> weakView = new WeakReference<>(view);

                String withinText = WindowViewUtils.getTextRecursive(weakView);

                String viewClassName = view.getClass().getCanonicalName();
                if (viewClassName == null) {
                    viewClassName = view.getClass().getName();
                }

                String resourceStr = null;
                if (resourceId != View.NO_ID) {
                    try {
                        resourceStr = view.getContext().getResources().getResourceEntryName(resourceId);
                    } catch (Exception e) {
                        resourceStr = null;
                    }
                }

                if (resourceId < 100) { // low ids are treated as unset
                    resourceId = -1;
                }

                ViewParent selectedViewParent = view.getParent();
                // -1 when the parent is not a ViewGroup, as for a window's root view.
                int indexOfSelectedChild = (selectedViewParent instanceof ViewGroup) ? ((ViewGroup) selectedViewParent).indexOfChild(view) : -1;

                ViewGroup listParent = null;

                // Search for ListView container
                if (view.getParent() != null) {
                    // Walks up to the nearest AdapterView or RecyclerView; reaching an ancestor
                    // whose parent is not a View leaves listParent null.
                    ViewParent parent = view.getParent();
                    do {
                        listParent = (ViewGroup) parent;
                        if (listParent instanceof AdapterView || listParent instanceof RecyclerView) {
                            break;
                        }
                        if (listParent.getParent() != null && listParent.getParent() instanceof View) {
                            parent = listParent.getParent();
                        } else {
                            listParent = null;
                            break;
                        }
                    } while (true);
                }

                // Build list element's info
                CaptureTask listElement = null;
                int adapterPosition = -1;
                if (listParent != null) {
                    // The container goes through the same method, so a list nested in another list
                    // yields a chain of descriptions.
                    listElement = buildViewInfo(listParent, false);
                    adapterPosition = getAdapterPosition(listParent, view);
                }
                boolean isOnDialogWindow = false;
                Object tag = view.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog);
                // Only a positive tag marks a dialog candidate: 2 counts outright, other positive
                // values count when the root view is small.
                if (tag != null && (Integer) tag > 0) {
                    isOnDialogWindow = (Integer) tag == 2 || WindowViewUtils.isSmallView(view.getRootView());
                }
                // Build json model for captured element
                viewInfo = new CaptureTask(className,
                        null, withinText, resourceId,
                        accessibilityText, resourceStr, viewClassName, indexOfSelectedChild, isOnDialogWindow, ElementPathBuilder.build(view), listElement, adapterPosition);
            }
            if (viewInfo != null) {
                String className = currentActivity.getClass().getCanonicalName();
                if (className == null) {
                    className = currentActivity.getClass().getName();
                }
                viewInfo.activityName = className;
                viewInfo.currentView = ApiManager.getInstance().getCurrentView();
            }
        } catch (Exception e) {
            SynoTorLog.error(e.toString());
            return null;
        }
        return viewInfo;
    }

    /**
     * Climbs from view until it is a direct child of listParent, since the item may be wrapped in
     * extra layouts, then asks the container for that child's position. RecyclerView is queried
     * through getChildLayoutPosition by reflection; other container types and exceptions give 0.
     */
    public static int getAdapterPosition(View listParent, View view) {
        try {
            // We may have to iterate more then one cycle due to possibly wrapped element
            ViewParent selectedViewParent = view.getParent();
            while (selectedViewParent != null) {
                if (listParent == selectedViewParent) break;
                view = (ViewGroup) selectedViewParent;
                selectedViewParent = view.getParent();
            }
            if (listParent instanceof AdapterView) {
                return ((AdapterView) listParent).getPositionForView(view);
            } else if (listParent instanceof RecyclerView) {
                Method getLayoutPosition = listParent.getClass().getMethod("getChildLayoutPosition", View.class);
                Object value = getLayoutPosition.invoke(listParent, view);
                return value instanceof Integer ? (int) (Integer) value : (int) (Integer) value;
            } else return 0;
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
            return 0;
        }
    }

    /**
     * Receives the outcome of an asynchronous element lookup; ViewMapperListener calls onFound
     * with the built task or onFailed.
     */
    public interface ViewMapperCallback {
        void onFound(CaptureTask info);

        void onFailed();
    }
}
