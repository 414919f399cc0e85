/* Stand-in for the host platform's BillList: the grid of a list page; its focused row is the list view's. */
package kd.bos.list;

import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    public Object getFocusRowPkId() {
        return ((ListView) getView()).getFocusRowPkId();
    }
}
