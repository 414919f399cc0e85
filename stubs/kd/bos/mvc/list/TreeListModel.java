/* Stand-in for the host platform's tree model of a tree list: the tree a plug-in built and the focused node. */
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;

public class TreeListModel implements ITreeModel {

    private TreeNode root;
    private String currentNodeId;

    @Override
    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public TreeNode refreshNode(String nodeId) {
        return root == null ? null : root.getTreeNode(nodeId);
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(String currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
