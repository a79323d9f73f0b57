package abbi.io.abbisdk;

import android.app.Activity;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The recorded description of one captured element, used to find it again on screen.
 * type 1: chain of MappedView nodes from the view up to an ancestor with an id (ViewInspector),
 * found by ViewFinder; type 2: the view's own attributes (id, id name, class, text, accessibility
 * text, node path, list container and position), found by PromotionLoaderUtil. A web element
 * reported by the JS bridge is held in descriptor.
 */
public class CaptureTask {

    public int type = 2;
    public String activityName;
    public String fragmentClassName;
    public String currentView;

    // type 1
    public List<MappedView> nodes;
    public int listIndex = -1;
    public int itemPosition = -1;
    public boolean fromCurrentView;

    // type 2
    public String text;
    public int id = -1;
    public String idName;
    public String accessibilityId;
    public String className;
    public int index = -1;
    public boolean onDialog;
    public NodePath nodePath;
    public CaptureTask containerTask;
    public Integer childIndex;

    // web element inside a WebView
    public ElementDescriptor descriptor;

    public CaptureTask() {
    }

    public CaptureTask(CaptureTask other) {
        this(other != null ? other.toJson() : new JSONObject());
    }

    public CaptureTask(Activity activity, Fragment fragment, List<MappedView> nodes, int listIndex, int itemPosition,
                       String text, boolean onDialog) {
        this.type = 1;
        if (activity != null) {
            this.activityName = activity.getClass().getCanonicalName();
        }
        if (fragment != null) {
            this.fragmentClassName = fragment.getClass().getName();
        }
        this.nodes = nodes != null ? new ArrayList<>(nodes) : new ArrayList<MappedView>();
        this.listIndex = listIndex;
        this.itemPosition = itemPosition;
        this.text = text;
        this.onDialog = onDialog;
    }

    public CaptureTask(String activityName, String fragmentClassName, String text, int id, String accessibilityId,
                       String idName, String className, int index, boolean onDialog, NodePath nodePath,
                       CaptureTask containerTask, int childIndex) {
        this.type = 2;
        this.activityName = activityName;
        this.fragmentClassName = fragmentClassName;
        this.text = text;
        this.id = id;
        this.accessibilityId = accessibilityId;
        this.idName = idName;
        this.className = className;
        this.index = index;
        this.onDialog = onDialog;
        this.nodePath = nodePath;
        this.containerTask = containerTask;
        // -1: no position in the container, the element is searched inside it instead
        this.childIndex = containerTask != null && childIndex != -1 ? Integer.valueOf(childIndex) : null;
    }

    public CaptureTask(JSONObject json) {
        if (json == null) return;
        try {
            type = json.optInt("type", 2);
            activityName = optString(json, "activity");
            fragmentClassName = optString(json, "fragment");
            currentView = optString(json, "screen");
            JSONArray path = json.optJSONArray("path");
            if (path != null) {
                nodes = MappedView.parseList(path);
            }
            listIndex = json.optInt("listIndex", -1);
            itemPosition = json.optInt("itemPosition", -1);
            fromCurrentView = json.optBoolean("fromCurrentView");
            text = optString(json, "text");
            id = json.optInt("id", -1);
            idName = optString(json, "idName");
            accessibilityId = optString(json, "accessibilityId");
            className = optString(json, "className");
            index = json.optInt("index", -1);
            onDialog = json.optBoolean("onDialog");
            JSONObject nodePathJson = json.optJSONObject("nodePath");
            if (nodePathJson != null) {
                nodePath = new NodePath(nodePathJson);
            }
            JSONObject container = json.optJSONObject("container");
            if (container != null) {
                containerTask = new CaptureTask(container);
            }
            if (json.has("childIndex") && !json.isNull("childIndex")) {
                childIndex = json.optInt("childIndex");
            }
            JSONObject element = json.optJSONObject("element");
            if (element != null) {
                descriptor = new ElementDescriptor(element.toString(), null);
            }
        } catch (Exception e) {
            SynoTorLog.error(e.toString());
        }
    }

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("activity", activityName);
            json.put("fragment", fragmentClassName);
            json.put("screen", currentView);
            if (nodes != null) {
                json.put("path", MappedView.toJsonArray(nodes));
                json.put("listIndex", listIndex);
                json.put("itemPosition", itemPosition);
                json.put("fromCurrentView", fromCurrentView);
            }
            json.put("text", text);
            json.put("id", id);
            json.put("idName", idName);
            json.put("accessibilityId", accessibilityId);
            json.put("className", className);
            json.put("index", index);
            json.put("onDialog", onDialog);
            if (nodePath != null) {
                json.put("nodePath", nodePath.toJson());
            }
            if (containerTask != null) {
                json.put("container", containerTask.toJson());
            }
            json.put("childIndex", childIndex);
            if (descriptor != null) {
                json.put("element", descriptor.toJson());
            }
        } catch (Exception e) {
            SynoTorLog.error(e.toString());
        }
        return json;
    }

    /** A web element (inside a WebView) rather than a native view. */
    public boolean isHybrid() {
        return descriptor != null;
    }

    /** Found through the JS bridge, so the lookup completes later through a callback. */
    public boolean isAsync() {
        return isHybrid();
    }

    /** Native lookup is skipped for this element; the JS bridge resolves it. */
    public boolean isIgnored() {
        return isHybrid();
    }

    /** The web element is resolved once the bridge has reported its descriptor. */
    public boolean isResolved() {
        return descriptor != null && (!TextUtils.isEmpty(descriptor.key) || !TextUtils.isEmpty(descriptor.desc));
    }

    /** The element takes input (a web input field), so the keyboard may be up while on it. */
    public boolean isInProgress() {
        return descriptor != null && descriptor.isInput();
    }

    public boolean hasText() {
        return !TextUtils.isEmpty(text);
    }

    /** The web element's description attributes as "name=value" entries. */
    public List<String> getDescriptions() {
        if (descriptor == null || TextUtils.isEmpty(descriptor.desc)) return null;
        List<String> result = new ArrayList<>();
        try {
            JSONObject desc = new JSONObject(descriptor.desc);
            Iterator<String> keys = desc.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.add(key + "=" + desc.opt(key));
            }
        } catch (Exception e) {
            SynoTorLog.error(e.toString());
        }
        return result;
    }

    /** Same element: every recorded attribute but the screen it was captured on is equal. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CaptureTask)) return false;
        return identity().equals(((CaptureTask) obj).identity());
    }

    @Override
    public int hashCode() {
        return identity().hashCode();
    }

    private String identity() {
        JSONObject json = toJson();
        json.remove("screen");
        return json.toString();
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
