/*
 * Stand-in for the HR base platform's HRBaseServiceHelper: reads and writes one entity's rows in
 * the in-memory store. The "original" queries give flat rows keyed by the selected field names;
 * the others give whole objects of the entity, with live entries.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pkValue) {
        return queryOriginalOne(selectFields, new QFilter[]{new QFilter("id", "=", pkValue)});
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = QueryServiceHelper.query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOne(Object pkValue) {
        return MemoryStore.load(entityName, pkValue);
    }

    public DynamicObject queryOne(QFilter[] filters) {
        List<DynamicObject> rows = MemoryStore.select(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Whole objects (every field is loaded, whatever the select list names). */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return MemoryStore.select(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public boolean isExists(QFilter filter) {
        return !MemoryStore.select(entityName, new QFilter[]{filter}, null).isEmpty();
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
    }

    public Object saveOne(DynamicObject obj) {
        return MemoryStore.save(obj).getPkValue();
    }

    public Object[] update(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            MemoryStore.save(obj);
        }
        return objs;
    }
}
