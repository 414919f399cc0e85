/* Stand-in for the host platform's FilterColumn: a field of a list's filter panel, with its default value. */
package kd.bos.filter;

import kd.bos.entity.MainEntityType;

public class FilterColumn {

    private final MainEntityType entityType;
    private final String fieldName;
    private String defaultValue;

    public FilterColumn(MainEntityType entityType, String fieldName) {
        this.entityType = entityType;
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The type of the listed entity. */
    public MainEntityType getEntityType() {
        return entityType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
