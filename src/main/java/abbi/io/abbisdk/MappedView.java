/*
 * Describes a view so it can be found again in a live hierarchy: numeric id, resource entry name,
 * index in its parent, class name, a list type, and a suspectType that is 0 only when the id was
 * accepted. Instances are built from a live view or from JSON. toJson writes the keys the JSON
 * constructor reads, so lists round-trip through toJsonArray and parseList. findMappedView
 * resolves the id and the name against a root and arbitrates between the hits.
 * findViewFromActivity picks which root to search.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MappedView
{
    /**
     * 0 when the numeric id was accepted at capture time (see isIdFound), 1 otherwise.
     */
    public int suspectType;
    public String idName;
    public int indexOfChild;
    public int viewId;
    public int listType;
    public String viewClassName;
    public boolean fromCurrentView = false;

    public MappedView(final View view, final int indexOfChild) {
        this.viewId = view.getId();

        // The id is accepted only if it is set, exceeds 1000, and looking it up from the root
        // returns this very view; idName is still null then, so only the numeric id is tried.
        // Otherwise suspectType is 1 and idName stays null.
        if (this.viewId != View.NO_ID && this.findMappedView(view.getRootView()) == view && this.viewId > 1000) {
            this.suspectType = 0;

            String resourceName = "";
            Context context = view.getContext();
            try {
                resourceName = context.getResources().getResourceEntryName(this.viewId);
            } catch (Exception e) {
                SynoTorLog.error(b0$$ExternalSyntheticOutline0.m(e,
                        ABBI$$ExternalSyntheticOutline2.m("ERR getResourceName ,Couldn't find id of resource name")));
            }
            this.idName = resourceName;
        } else {
            this.suspectType = 1;
        }

        // listType is not set here, so it keeps 0 and isListType is false.
        this.indexOfChild = indexOfChild;
        this.viewClassName = view.getClass().getCanonicalName();
    }

    public MappedView(final JSONObject obj) {
        // Missing keys fall back to listType -1, indexOfChild 0, an empty idName and id -1;
        // viewClassName is null when absent.
        this.listType = obj.optInt("listType", -1);
        this.indexOfChild = obj.optInt("indexOfChild", 0);
        this.idName = obj.optString("idName", "");
        this.viewId = obj.optInt("id", -1);
        // Example: {"id":2131230} without suspectType gives 0, while {} gives id -1 and
        // suspectType 1.
        this.suspectType = obj.optInt("suspectType", viewId == -1 ? 1 : 0); // when the field is missing, derive it from the id
        this.viewClassName = obj.optString("viewClassCanonicalName", null);
        SynoTorLog.debug("findViewById() initialized MappedView with data: %s", this.toString());
    }

    /**
     * Looks the view up by numeric id under baseView, retrying under the current activity's decor
     * view, and by idName through getResourceId. A single hit wins, and identical hits return that
     * view. Differing hits are settled by the recorded class: if both match, indexOfChild decides
     * and the name-based view is the default; if one matches, it wins; if neither, the name-based
     * view is returned.
     */
    public View findMappedView(View baseView) {
        View viewFromInt;

        try {
            viewFromInt = baseView.findViewById(this.viewId);

            View viewFromString = null;
            if (this.idName != null) {
                try {
                    viewFromString = baseView.findViewById(MappedView.getResourceId(baseView.getContext(), this.idName));
                }
                catch (Exception e)
                {
                    SynoTorLog.debug("ERR findViewById(getResourceInt " + e.getLocalizedMessage());
                }
            }

            if (viewFromInt == null) {
                SynoTorLog.debug("findViewById()  viewFromInt is null try getDecorView");
                final Activity currentActivity = AppInspector.getInstance().findCurrentActivity();
                if (currentActivity != null) {
                    View view = currentActivity.getWindow().peekDecorView();
                    if (view != null) {
                        viewFromInt = view.findViewById(this.viewId);
                    }
                }
            }

            if (viewFromInt == null) {
                SynoTorLog.debug("findViewById() viewFromInt is null.");
                return viewFromString;
            } else if (viewFromString == null) {
                SynoTorLog.debug("findViewById() viewFromInt and viewFromString are null.");
                return viewFromInt;
            } else if (viewFromInt == viewFromString) {
                // this isn't necessary, but it saves from needing to go any further when this is true.
                SynoTorLog.debug("findViewById() both view options are the same. found view: %s", viewFromString.toString());
                return viewFromInt;
            }

            try {
                // Class.forName throws when viewClassName is null or cannot be loaded; the catch
                // then returns the name-based view.
                Class<?> viewClass = Class.forName(this.viewClassName);

                View returnedView = null;

                boolean stringViewIsSameClass = viewClass.isAssignableFrom(viewFromString.getClass());
                boolean intViewIsSameClass = viewClass.isAssignableFrom(viewFromInt.getClass());

                SynoTorLog.debug("findViewById() both types of views were found with different view pointers. string-view class: %s, int-view class: %s. recorded view class: %s",
                        viewFromString.getClass().getCanonicalName(),
                        viewFromInt.getClass().getCanonicalName(),
                        this.viewClassName);

                if (stringViewIsSameClass) {
                    if (intViewIsSameClass) {
                        SynoTorLog.debug("findViewById() both views had the same classes. searching via index");
                        // indexOfChild -1 means any position, so the name-based view is taken
                        // without checking parents.
                        if (this.indexOfChild == -1) {
                            return viewFromString;
                        } else if (viewFromString.getParent() instanceof ViewGroup && ((ViewGroup) viewFromString.getParent()).indexOfChild(viewFromString) == this.indexOfChild) {
                            SynoTorLog.debug("findViewById() view-string has the right index of %s", this.indexOfChild);
                            return viewFromString;
                        } else if (viewFromInt.getParent() instanceof ViewGroup && ((ViewGroup) viewFromInt.getParent()).indexOfChild(viewFromInt) == this.indexOfChild) {
                            SynoTorLog.debug("findViewById() view-int has the right index of", this.indexOfChild);
                            return viewFromInt;
                        } else {
                            SynoTorLog.debug("findViewById() no view had the right index. returning default view-string.");
                            return viewFromString;
                        }
                    }
                    returnedView = viewFromString;
                    SynoTorLog.debug("findViewById() view-string has the same class, view-int doesn't.");
                } else if (intViewIsSameClass) {
                    returnedView = viewFromInt;
                    SynoTorLog.debug("findViewById() view-int has the right class.");
                }

                if (returnedView == null) {
                    SynoTorLog.debug("findViewById() both views have the wrong type of class. returning view-string");
                    returnedView = viewFromString;
                }
                return returnedView;
            } catch (Exception e) {
                SynoTorLog.error("Failed to get proper view in findViewById#1. error: %s", e.getMessage());
                return viewFromString;
            }
        } catch (Exception e) {
            SynoTorLog.error("Failed to get proper view in findViewById#2. error: %s", e.getMessage());
        }
        return null;
    }

    /**
     * With fromCurrentView set, only the topmost popup root is searched, giving null when there is
     * none. Otherwise the fragment's view is tried first, and the activity's decor root is the
     * fallback.
     */
    public View findViewFromActivity(final Activity activity, final Fragment fragment) {
        if (activity == null) {
            return null;
        }
        View view = null;
        if (fromCurrentView) {
            final View rootView = WindowViewUtils.getTopPopupRoot();
            if (WindowViewUtils.hasPopupRoot() && rootView != null) {
                view = this.findMappedView(rootView);
            }
        } else {
            // Check if mapped for Fragment should be used
            if (fragment != null) {
                final View fragmentView = fragment.getView();
                if (fragmentView != null) {
                    final View mappedView = this.findMappedView(fragmentView);
                    if (mappedView != null) return mappedView;
                    // Mapping faild, fallback to activity's DecorView
                }
            }
            final View activityView = WindowViewUtils.getDecorRootView(activity);
            if (activityView != null) {
                view = this.findMappedView(activityView);
            }
        }
        return view;
    }

    public final boolean isListType() {
        // Only values 10 and 20 count; the JSON default -1 and the live-view default 0 do not.
        return this.listType == 20 || this.listType == 10;
    }

    /**
     * Equal only when id, suspectType and listType agree, idName is non-null and equal, and class
     * names are equal or both null. Child indexes are ignored for list types, and -1 on either
     * side matches any index; e.g. indexes 3 and -1 with the same id and name are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MappedView)) return false;

        MappedView other = (MappedView) obj;
        boolean equals = false;
        if (this.viewId == other.viewId && this.suspectType == other.suspectType && this.listType == other.listType) {
            if (this.isListType() || this.indexOfChild == other.indexOfChild || other.indexOfChild == -1 || this.indexOfChild == -1) {
                // a null idName never makes two mapped views equal
                if (this.idName != null && this.idName.equals(other.idName)
                        && (this.viewClassName == null ? other.viewClassName == null : this.viewClassName.equals(other.viewClassName))) {
                    equals = true;
                }
            }
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // indexOfChild is left out because equals may ignore it, so views equal through the -1
        // wildcard or a list type still hash alike.
        int result = this.viewId;
        result = 31 * result + this.suspectType;
        result = 31 * result + this.listType;
        result = 31 * result + (this.idName != null ? this.idName.hashCode() : 0);
        result = 31 * result + (this.viewClassName != null ? this.viewClassName.hashCode() : 0);
        return result;
    }

    public final boolean isIdFound() {
        return suspectType == 0;
    }

    public JSONObject toJson() {
        final JSONObject object = new JSONObject();

        try {
            // org.json's put removes the key for a null value, so a null idName or class name is
            // absent and reads back as the JSON constructor's defaults.
            object.put("suspectType", this.suspectType);
            object.put("listType", this.listType);
            object.put("indexOfChild", this.indexOfChild);
            object.put("idName", this.idName);
            object.put("id", this.viewId);
            object.put("viewClassCanonicalName", this.viewClassName);
        } catch (final Exception e) {
            SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(e, ABBI$$ExternalSyntheticOutline2.m("failed to create json object ")));
        }

        return object;
    }

    public static JSONArray toJsonArray(final List<MappedView> stack) {
        JSONArray array = new JSONArray();
        try {
            // Order is kept; a null list throws inside the try and yields an empty array.
            Iterator<MappedView> iterator = stack.iterator();
            while (iterator.hasNext()) {
                MappedView bc = iterator.next();
                array.put(bc.toJson());
            }

        } catch (Exception e) {
            SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(e, ABBI$$ExternalSyntheticOutline2.m("failed ")));
        }
        return array;
    }

    public static List<MappedView> parseList(final JSONArray array) {
        List<MappedView> list = new ArrayList<>();
        try {
            // Parsing stops at the first element that is not an object, keeping those already
            // read; a null array gives an empty list.
            for (int i = 0; i < array.length(); ++i) {
                final JSONObject object = array.getJSONObject(i);

                list.add(new MappedView(object));
            }
        } catch (Exception e) {
            SynoTorLog.error(ABBI$$ExternalSyntheticOutline1.m(e, ABBI$$ExternalSyntheticOutline2.m("failed ")));
        }
        return list;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MappedView{");
        sb.append("type=").append(this.suspectType);
        sb.append(", listType=").append(this.listType);
        sb.append(", indexOfChild=").append(this.indexOfChild);
        sb.append(", id=").append(this.viewId);
        sb.append(", idName='").append(this.idName).append('\'');
        sb.append(", className='").append(this.viewClassName).append('\'');
        sb.append('}');

        return sb.toString();
    }

    /**
     * Returns -1 when the name is null or a lookup throws, and 0 when neither the app nor the
     * system resources define the name. The system lookup uses the platform's package name.
     */
    public static int getResourceId(final Context context, final String str) {
        int id = -1;
        try {
            if (str == null) {
                SynoTorLog.debug("resource name returned null. stopping.");
                // Throwing sends a null name through the catch, so the caller sees -1.
                throw new NullPointerException("ID name is null.");
            }

            id = context.getResources().getIdentifier(str, "id", context.getPackageName());
            if (id == 0) {
                // A name the app does not define is retried among the platform's ids before ending
                // as 0.
                id = Resources.getSystem().getIdentifier(str, "id", "android");
            }
        } catch (Exception ignore) {
            SynoTorLog.error("ERR  getResourceInt , Couldn't find id of resource name");
            id = -1;
        }

        return id;
    }
}
