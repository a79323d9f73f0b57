package abbi.io.abbisdk;

import android.text.TextUtils;
import android.view.View;

import org.json.JSONObject;

/**
 * One view on the path from the root to a captured view: its id (-1 when it has none) and its
 * class name. NodePath keeps the child indexes alongside.
 */
public class PathNode {
    public int id = -1;
    public String className;

    public PathNode(View view) {
        int viewId = view.getId();
        this.id = viewId != View.NO_ID ? viewId : -1;
        this.className = view.getClass().getCanonicalName() != null ? view.getClass().getCanonicalName() : view.getClass().getName();
    }

    public PathNode(JSONObject json) {
        this.id = json.optInt("id", -1);
        this.className = json.isNull("className") ? null : json.optString("className", null);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("className", className);
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
        return json;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PathNode)) return false;
        PathNode other = (PathNode) obj;
        return id == other.id && TextUtils.equals(className, other.className);
    }

    @Override
    public int hashCode() {
        return id * 31 + (className != null ? className.hashCode() : 0);
    }
}
