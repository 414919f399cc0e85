/* Stand-in for the host platform's tree-list plug-in base: a list with a tree beside it. */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.list.IListView;

public class AbstractTreeListPlugin extends AbstractListPlugin {

    /** The model of the page's tree. */
    public ITreeModel getTreeModel() {
        return ((IListView) getView()).getTreeListView().getTreeModel();
    }

    /** Builds the tree. */
    public void initializeTree(EventObject e) {
    }

    /** A tree node was clicked (TreeView.treeNodeClick); the node is already focused. */
    public void nodeClick(String nodeId) {
    }
}
