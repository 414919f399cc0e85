/*
 * Stand-in for the host platform's ListDataProvider: fetches one page of a list from the store,
 * with the query the list view hands it (setQueryContext). When a column or the ordering runs
 * through an entry, the rows are flat (QueryServiceHelper: "id" plus the column keys as property
 * names, one row per entry row); otherwise they are whole objects of the listed entity.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {

    private String entityNumber;
    private QFilter[] queryFilters = new QFilter[0];
    private String queryOrderBy;
    private List<String> columnKeys = new ArrayList<>();

    /** Host: the entity listed, the filters (custom ones included), the ordering and the column keys. */
    public void setQueryContext(String entityNumber, List<QFilter> filters, String orderBy, List<String> columnKeys) {
        this.entityNumber = entityNumber;
        this.queryFilters = filters.toArray(new QFilter[0]);
        this.queryOrderBy = orderBy;
        this.columnKeys = new ArrayList<>(columnKeys);
    }

    /** The rows start..start+limit (limit below 1: all) of the query. */
    public DynamicObjectCollection getData(int start, int limit) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        List<String> paths = new ArrayList<>(columnKeys);
        if (queryOrderBy != null) {
            for (String item : queryOrderBy.split(",")) {
                paths.add(item.trim().split("\\s+")[0]);
            }
        }
        if (paths.stream().anyMatch(p -> type.getProperty(p.split("\\.")[0]) instanceof EntryProp)) {
            return QueryServiceHelper.query(entityNumber, "id," + String.join(",", columnKeys), queryFilters, queryOrderBy,
                    start, limit);
        }
        List<DynamicObject> rows = MemoryStore.select(entityNumber, queryFilters, queryOrderBy);
        DynamicObjectCollection page = new DynamicObjectCollection(type);
        int from = Math.min(Math.max(start, 0), rows.size());
        page.addAll(rows.subList(from, limit < 1 ? rows.size() : Math.min(rows.size(), from + limit)));
        return page;
    }
}
