/* Stand-in for the host platform's TreeNode: a node of a tree, with its live children. */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private final String parentid;
    private final String id;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(String parentid, String id) {
        this.parentid = parentid;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getParentid() {
        return parentid;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    /** This node or the descendant of that id; null when there is none. */
    public TreeNode getTreeNode(String nodeId) {
        if (id.equals(nodeId)) {
            return this;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
