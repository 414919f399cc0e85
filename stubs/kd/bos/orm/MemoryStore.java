/*
 * Stand-in for the host platform's database: the rows of each entity, kept in memory in insertion
 * order. Tests and the example seed it with add(); the service helpers read it with QFilters and
 * order-by and write it with save(). A view entity (its schema names the entity it is a view of)
 * reads and writes the rows of that entity. Each read hands out copies, as a database would.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class MemoryStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    private MemoryStore() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    /**
     * Seeds one row: name/value pairs, where a reference takes the referenced id and an entry a
     * list of maps (one per row). Rows without an id get one. Returns the stored object.
     */
    public static DynamicObject add(String entity, Object... nameValues) {
        DynamicObject object = new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
        for (int i = 0; i < nameValues.length; i += 2) {
            fill(object, (String) nameValues[i], nameValues[i + 1]);
        }
        return save(object);
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject object, String name, Object value) {
        if (object.getDataEntityType().getProperty(name) instanceof EntryProp && value instanceof Collection) {
            DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
            for (Object item : (Collection<Object>) value) {
                DynamicObject row = rows.addNew();
                ((Map<String, Object>) item).forEach((key, val) -> fill(row, key, val));
            }
        } else {
            object.set(name, value);
        }
    }

    /** Inserts or replaces the object's row, giving the object and its entry rows ids where they have none. */
    public static synchronized DynamicObject save(DynamicObject object) {
        MainEntityType type = (MainEntityType) object.getDataEntityType();
        assignIds(object);
        TABLES.computeIfAbsent(type.getStoreName(), k -> new LinkedHashMap<>()).put(object.getLong("id"), object.copyAs(type));
        return object;
    }

    private static void assignIds(DynamicObject object) {
        if (object.getLong("id") == 0L) {
            object.set("id", nextId());
        }
        object.getDataEntityType().getProperties().forEach(p -> {
            if (p instanceof EntryProp) {
                object.getDynamicObjectCollection(p.getName()).forEach(MemoryStore::assignIds);
            }
        });
    }

    /** A copy of the row with that primary key, typed as the given entity; null when none. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject row = pk == null ? null : rows(entity).get(toId(pk));
        return row == null ? null : row.copyAs(MetadataServiceHelper.getDataEntityType(entity));
    }

    /** Copies of the rows that pass every filter (null filters are skipped), in order-by order. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : new ArrayList<>(rows(entity).values())) {
            DynamicObject copy = row.copyAs(type);
            boolean pass = true;
            for (int i = 0; filters != null && i < filters.length && pass; i++) {
                pass = filters[i] == null || filters[i].test(copy);
            }
            if (pass) {
                result.add(copy);
            }
        }
        sort(result, orderBy, (row, path) -> QFilter.values(row, path).get(0));
        return result;
    }

    /** Sorts by an order-by text such as "adminorg.sortcode, index asc, number desc"; nulls first. */
    public static <T> void sort(List<T> items, String orderBy, BiFunction<T, String, Object> valueOf) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<T> comparator = (a, b) -> 0;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<T> one = (a, b) -> QFilter.compare(valueOf.apply(a, parts[0]), valueOf.apply(b, parts[0]));
            comparator = comparator.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? one.reversed() : one);
        }
        items.sort(comparator);
    }

    private static Map<Long, DynamicObject> rows(String entity) {
        return TABLES.computeIfAbsent(MetadataServiceHelper.getDataEntityType(entity).getStoreName(), k -> new LinkedHashMap<>());
    }

    private static Long toId(Object pk) {
        return pk instanceof DynamicObject ? toId(((DynamicObject) pk).getPkValue())
                : pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString().trim());
    }
}
