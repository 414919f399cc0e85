/* Stand-in for the host platform's IListColumn: a column of a list, by its field key. */
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();

    void setFixed(boolean fixed);
}
