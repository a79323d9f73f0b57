/*
 * Records the path from a captured view up through its parents as MappedView nodes, trims that
 * path, and wraps the result in a CaptureTask. The constructor runs collectParents to fill nodes
 * and get the view's position in a list-like container, or -1. It then trims nodes with
 * findTrailingTarget or by id and searches for a hosting fragment using the last kept node. Last,
 * it reads the dialog tag to set the onDialog flag. collectParents and resolveAdapterPosition call
 * each other while climbing.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.internal.BaselineLayout;

import fr.minetor.pro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class ViewInspector {

    public final CaptureTask tracker;

    /**
     * Entry 0 is the captured view with child index -1; each later entry is the parent of the one
     * before, holding that child's index within it.
     */
    public List<MappedView> nodes = new ArrayList<>();

    public ViewInspector(View view, Activity activity, boolean trimToId) {
        int dialogType = -1;
        int listIndex = -1;
        boolean onDialog = true;
        MappedView mappedView = new MappedView(view, -1);
        this.nodes.add(mappedView);

        int collectParents = collectParents(view);
        // With trimToId: a view with no id inside a list is trimmed at the list, and a view with
        // no id outside a list keeps ancestors up to and including the first one with an id. A
        // view with an id is trimmed at the list, or, outside a list, kept alone. Without
        // trimToId, findTrailingTarget still runs.
        if (trimToId) {
            boolean nodeInHierarchy = collectParents != -1;
            if (!mappedView.isIdFound()) {
                if (nodeInHierarchy) {
                    listIndex = findTrailingTarget();
                } else {
                    // keep the hierarchy only up to the first ancestor with an id
                    for (int index = 1; index < this.nodes.size(); index++) {
                        if (this.nodes.get(index).isIdFound()) {
                            this.nodes = this.nodes.subList(0, index + 1);
                            break;
                        }
                    }
                }
            } else if (nodeInHierarchy) {
                listIndex = findTrailingTarget();
            } else {
                this.nodes.clear();
                this.nodes.add(mappedView);
            }
        } else {
            listIndex = findTrailingTarget();
        }
        Fragment fragment = null;
        if (activity instanceof FragmentActivity) {
            FragmentManager supportFragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            List<Fragment> fragments = supportFragmentManager.getFragments();
            if (fragments != null && fragments.size() > 0) {
                // The top kept node is matched against each fragment in order; the first fragment
                // with a view in which it is found is used, otherwise fragment stays null.
                MappedView lastNode = this.nodes.get(this.nodes.size() - 1);
                int index = 0;
                while (true) {
                    if (index >= fragments.size()) {
                        break;
                    }
                    Fragment candidate = fragments.get(index);
                    if (candidate == null || candidate.getView() == null || lastNode.findViewFromActivity(activity, candidate) == null) {
                        index++;
                    } else {
                        fragment = candidate;
                        break;
                    }
                }
            }
        }

        String textRecursive = WindowViewUtils.getTextRecursive(new WeakReference<View>(view));
        if (view.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog) != null) {
            dialogType = (int) view.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog);
        }
        // onDialog stays true only for a positive tag value that is either 2 or comes with a small
        // root view.
        if (dialogType <= 0 || (dialogType != 2 && !WindowViewUtils.isSmallView(view.getRootView()))) {
            onDialog = false;
        }
        this.tracker = new CaptureTask(activity, fragment, this.nodes, listIndex, collectParents, textRecursive, onDialog);
    }

    /**
     * Adds the parent of view to nodes and climbs further. An AdapterView (listType 10) and a
     * RecyclerView (listType 20, position read by reflection) pass their item position to
     * resolveAdapterPosition. A BottomNavigationView (listType 30) returns the child index
     * directly. Reaching a parent that is not a ViewGroup returns -1.
     */
    public final int collectParents(View view) {
        ViewParent parent = view.getParent();
        if (!(parent instanceof ViewGroup)) {
            return -1;
        }
        ViewGroup viewGroup = (ViewGroup) parent;
        int indexOfChild = viewGroup.indexOfChild(view);
        MappedView mappedView = new MappedView(viewGroup, indexOfChild);
        this.nodes.add(mappedView);
        if (viewGroup instanceof AdapterView) {
            mappedView.listType = 10;
            return resolveAdapterPosition(((AdapterView) viewGroup).getPositionForView(view), mappedView, viewGroup);
        }
        if (RecyclerView.class.isAssignableFrom(viewGroup.getClass())) {
            try {
                mappedView.listType = 20;
                // If the reflective call fails, the error is logged and the climb goes on from
                // this RecyclerView.
                int intValue = ((Integer) viewGroup.getClass().getMethod("getChildLayoutPosition", View.class).invoke(viewGroup, view)).intValue();
                SynoTorLog.debug("inspectParentView() position of view inside recycler-adapter: %s", Integer.valueOf(intValue));
                return resolveAdapterPosition(intValue, mappedView, viewGroup);
            } catch (Exception e) {
                SynoTorLog.error("inspectParentView() reflection error: " + e);
            }
        } else if (BottomNavigationView.class.isAssignableFrom(viewGroup.getClass())) {
            mappedView.listType = 30;
            // When the second node is a BaselineLayout and the first is not, the first is dropped
            // so the path starts at the BaselineLayout.
            if (!this.nodes.get(0).viewClassName.equals(BaselineLayout.class.getCanonicalName()) && this.nodes.get(1).viewClassName.equals(BaselineLayout.class.getCanonicalName())) {
                this.nodes.remove(0);
            }
            return viewGroup.indexOfChild(view);
        }
        return collectParents(viewGroup);
    }

    /**
     * Scans upward from entry 1, remembering the highest list node so far. At the first node with
     * an id above a list node, it cuts nodes just after that node and returns the list index. For
     * example, [view, list, plain, withId] returns 1 and keeps all four entries. Without such an
     * id node, it returns the last list index, or -1, and cuts nothing.
     */
    public final int findTrailingTarget() {
        int i = -1;
        for (int index = 1; index < this.nodes.size(); index++) {
            MappedView mappedView = this.nodes.get(index);
            if (mappedView.isListType()) {
                i = index;
            } else if (i != -1 && mappedView.isIdFound()) {
                this.nodes = this.nodes.subList(0, index + 1);
                return i;
            }
        }
        return i;
    }

    /**
     * Decides whether a list position counts. A DropDownListView class always returns it. A list
     * node with an id returns a valid position. A node with an id or one that is not a list
     * returns -1. A list node without an id drops the position and keeps climbing from this
     * container.
     */
    public final int resolveAdapterPosition(int i, MappedView mappedView, ViewGroup viewGroup) {
        if (viewGroup.getClass().toString().contains("DropDownListView")) {
            return i;
        }
        if (mappedView.isListType() && i != -1 && mappedView.isIdFound()) {
            return i;
        }
        if (mappedView.isIdFound() || !mappedView.isListType()) {
            return -1;
        }
        return collectParents(viewGroup);
    }
}
