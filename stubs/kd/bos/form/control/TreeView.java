/*
 * Stand-in for the host platform's TreeView: the tree control of a tree list. focusNode focuses a
 * node of the list's tree model; treeNodeClick plays a user's click: it focuses the node and hands
 * it to every tree-list plug-in of the page (AbstractTreeListPlugin.nodeClick).
 */
package kd.bos.form.control;

import java.util.ArrayList;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.TreeListModel;

public class TreeView extends Control {

    /** The tree model already holds the node, so there is nothing to push to a client. */
    public void updateNode(TreeNode node) {
    }

    public void focusNode(TreeNode node) {
        focus(node.getId());
    }

    public void treeNodeClick(String parentId, String nodeId) {
        focus(nodeId);
        for (AbstractFormPlugin plugin : new ArrayList<>(((FormView) getView()).getPlugins())) {
            if (plugin instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) plugin).nodeClick(nodeId);
            }
        }
    }

    private void focus(String nodeId) {
        ((TreeListModel) ((IListView) getView()).getTreeListView().getTreeModel()).setCurrentNodeId(nodeId);
    }
}
