/* Stand-in for the host platform's ITreeModel: the tree of a tree list and its focused node. */
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {

    TreeNode getRoot();

    /** The node of that id as the tree now holds it; null when there is none. */
    TreeNode refreshNode(String nodeId);

    /** The focused node's id as a String; null when no node is focused. */
    Object getCurrentNodeId();
}
