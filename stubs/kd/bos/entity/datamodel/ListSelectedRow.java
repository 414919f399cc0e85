/* Stand-in for the host platform's ListSelectedRow: a list row by its primary key (and entry row key). */
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private Object primaryKeyValue;
    private final Object entryPrimaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this(primaryKeyValue, null);
    }

    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }
}
