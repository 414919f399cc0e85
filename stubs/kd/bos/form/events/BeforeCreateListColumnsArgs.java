/* Stand-in for the host platform's BeforeCreateListColumnsArgs: the live list of columns a list is about to create. */
package kd.bos.form.events;

import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs {

    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
