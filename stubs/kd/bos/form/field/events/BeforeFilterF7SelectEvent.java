/* Stand-in for the host platform's BeforeFilterF7SelectEvent: a lookup about to open from a filter panel field. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent {

    private final String fieldName;
    private final String refEntityId;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(String fieldName, String refEntityId) {
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
