/* Stand-in for the host platform's IListView: a list page as its plug-ins see it. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();

    ITreeListView getTreeListView();
}
