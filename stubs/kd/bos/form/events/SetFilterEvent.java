/*
 * Stand-in for the host platform's SetFilterEvent: the live filters and ordering of a list query.
 * For filterColumnSetFilter the source is the FilterColumn being filtered.
 */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private final List<QFilter> qFilters;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private String orderBy;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getFieldName() {
        return getSource() instanceof FilterColumn ? ((FilterColumn) getSource()).getFieldName() : null;
    }
}
