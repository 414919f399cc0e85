/*
 * Stand-in for the host platform's query service: flat rows from the in-memory store. Each row
 * holds the selected fields under their names as written ("number", "org.id"); a field through an
 * entry ("evententry.detailentry.id") gives one row per entry row, kept when that joined row meets
 * the filters; a reference selected whole gives its id, and the id of an empty reference is 0.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        return query(entityNumber, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityNumber, selectFields, filters, orderBy, 0, -1);
    }

    /** The rows start..start+limit (limit below 1: all rows) of the query. */
    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters, String orderBy,
                                                int start, int limit) {
        List<String> fields = Arrays.stream(selectFields.split(",")).map(String::trim).filter(f -> !f.isEmpty())
                .collect(Collectors.toList());
        List<String> paths = new ArrayList<>(fields);
        if (orderBy != null) {
            Arrays.stream(orderBy.split(",")).map(o -> o.trim().split("\\s+")[0]).forEach(paths::add);
        }
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        // Every object of the entity is loaded from the in-memory store, then filtered, sorted and
        // paged in Java. The platform's query service runs these steps as a database query.
        for (DynamicObject object : MemoryStore.select(entityNumber, null, null)) {
            Map<String, DynamicObject> root = new HashMap<>();
            root.put("", object);
            List<String> chain = entryChain(object.getDataEntityType(), paths);
            List<Map<String, DynamicObject>> expanded = new ArrayList<>();
            expand(root, object, "", chain, expanded);
            for (Map<String, DynamicObject> context : expanded) {
                DynamicObject joined = joinedRow(context, "", chain);
                if (filters == null || Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(joined))) {
                    contexts.add(context);
                }
            }
        }
        MemoryStore.sort(contexts, orderBy, QueryServiceHelper::valueAt);
        DynamicObjectType rowType = new DynamicObjectType(entityNumber);
        fields.forEach(f -> rowType.addProperty(new DynamicProperty(f, "raw", f)));
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        int end = limit < 1 ? contexts.size() : Math.min(contexts.size(), start + limit);
        for (int i = Math.max(start, 0); i < end; i++) {
            DynamicObject row = new DynamicObject(rowType);
            for (String field : fields) {
                row.set(field, valueAt(contexts.get(i), field));
            }
            rows.add(row);
        }
        return rows;
    }

    /** The longest chain of entry properties that one of the paths runs through, e.g. "evententry.detailentry". */
    private static List<String> entryChain(DynamicObjectType type, List<String> paths) {
        List<String> longest = new ArrayList<>();
        for (String path : paths) {
            List<String> chain = new ArrayList<>();
            DynamicObjectType current = type;
            for (String segment : path.split("\\.")) {
                DynamicProperty property = current.getProperty(segment);
                if (!(property instanceof EntryProp)) {
                    break;
                }
                chain.add(segment);
                current = ((EntryProp) property).getItemType();
            }
            if (chain.size() > longest.size()) {
                longest = chain;
            }
        }
        return longest;
    }

    /** A copy of the context's object at key whose entries along the chain hold only the context's rows, as a joined row. */
    private static DynamicObject joinedRow(Map<String, DynamicObject> context, String key, List<String> chain) {
        DynamicObject object = context.get(key);
        if (object == null || chain.isEmpty()) {
            return object;
        }
        DynamicObject copy = object.copyAs(object.getDataEntityType());
        DynamicObjectCollection rows = copy.getDynamicObjectCollection(chain.get(0));
        rows.clear();
        DynamicObject row = joinedRow(context, key.isEmpty() ? chain.get(0) : key + "." + chain.get(0), chain.subList(1, chain.size()));
        if (row != null) {
            rows.add(row);
        }
        return copy;
    }

    private static void expand(Map<String, DynamicObject> context, DynamicObject current, String prefix, List<String> chain,
                               List<Map<String, DynamicObject>> out) {
        if (chain.isEmpty()) {
            out.add(context);
            return;
        }
        String key = prefix.isEmpty() ? chain.get(0) : prefix + "." + chain.get(0);
        DynamicObjectCollection rows = current == null ? null : current.getDynamicObjectCollection(chain.get(0));
        List<DynamicObject> items = rows == null || rows.isEmpty() ? Collections.singletonList(null) : rows;
        for (DynamicObject item : items) {
            Map<String, DynamicObject> next = new HashMap<>(context);
            next.put(key, item);
            expand(next, item, key, chain.subList(1, chain.size()), out);
        }
    }

    private static Object valueAt(Map<String, DynamicObject> context, String path) {
        String owner = "";
        for (String key : context.keySet()) {
            if (path.startsWith(key + ".") && key.length() > owner.length()) {
                owner = key;
            }
        }
        DynamicObject row = context.get(owner);
        if (row == null) {
            return null;
        }
        String name = owner.isEmpty() ? path : path.substring(owner.length() + 1);
        Object value = row.get(name);
        if (value == null && name.endsWith(".id")) {
            return 0L;
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
