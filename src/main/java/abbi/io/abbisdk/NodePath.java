/*
 * Holds a path of nodes plus the child index at each level. Converts it to and from JSON under the
 * keys "nodes" and "indexPath", and to a slash-separated string. Equality compares nodes position
 * by position under the receiver's strictMatch flag, not the argument's.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NodePath {
    public List<PathNode> nodes = new ArrayList<>();
    public List<Integer> indexPath= new ArrayList<>();
    public boolean strictMatch;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NodePath)) {
            return false;
        }

        NodePath nodePath = (NodePath) obj;
        if (nodePath.nodes.size() != nodes.size())
            return false;
        for (int i = 0; i < nodePath.nodes.size(); i++) {

            // A node pair passes without calling PathNode.equals when strictMatch is set and the
            // ids are equal. In every other case PathNode.equals decides, so with strictMatch
            // false, equal ids alone are not enough.
            if((!strictMatch || nodes.get(i).id != nodePath.nodes.get(i).id) &&  !nodePath.nodes.get(i).equals(nodes.get(i))) {
                return false;

            }
        }

        return true;
    }


    /**
     * Instantiates a new Node path.
     *
     * @param nodes     the nodes
     * @param indexPath the index path
     */
    public NodePath(List<PathNode> nodes, List<Integer> indexPath) {
        // Keeps the caller's lists themselves, so later changes made through them show in this
        // path.
        this.nodes = nodes;
        this.indexPath = indexPath;
    }

    /**
     * Instantiates a new Node path.
     *
     * @param nodePathJSON the node path json
     */
    public NodePath(JSONObject nodePathJSON) {
        try {

            JSONArray nodesArr = nodePathJSON.optJSONArray("nodes");
            if (nodesArr != null) {
                // Entries that are not JSON objects are skipped, so the node count can be lower
                // than the array length.
                for (int i = 0; i < nodesArr.length(); i++) {
                    JSONObject nodeObj = nodesArr.optJSONObject(i);
                    if (nodeObj != null) {
                        this.nodes.add(new PathNode(nodeObj));
                    }
                }
            }

            JSONArray indexPathArr = nodePathJSON.optJSONArray("indexPath");
            if (indexPathArr != null) {
                for (int i = 0; i < indexPathArr.length(); i++) {
                    // Entries that cannot be read as a number become 0.
                    int index = indexPathArr.optInt(i);
                    this.indexPath.add(index);
                }
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    /**
     * To json json object.
     *
     * @return the json object
     */
    public JSONObject toJson() {
        JSONObject nodePathJSON = new JSONObject();
        try {
            // Empty lists are left out. The JSON constructor reads a missing key as an empty list,
            // so a round trip keeps them empty; strictMatch is not written.
            if (!nodes.isEmpty()) {
                JSONArray nodesArr = new JSONArray();
                for (PathNode node : nodes) {
                    nodesArr.put(node.toJson());
                }
                nodePathJSON.put("nodes", nodesArr);
            }

            if (!indexPath.isEmpty()) {
                JSONArray indexPathArr = new JSONArray();
                for (Integer index : indexPath) {
                    indexPathArr.put(index);
                }
                nodePathJSON.put("indexPath", indexPathArr);
            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }

        return nodePathJSON;
    }


    /**
     * To path string string.
     *
     * @return the string
     */
    @SuppressLint("DefaultLocale")
    public String toPathString() {
        StringBuilder pathString = new StringBuilder();
        for (Integer index : indexPath) {
            // An indexPath of [0, 3, 1] yields "/0/3/1".
            pathString.append(String.format("/%d", index));
        }

        return pathString.toString();
    }


    @Override
    public int hashCode() {
        // Hashing only the size agrees with equals, because paths that compare equal have the same
        // node count.
        return nodes.size();
    }

}
