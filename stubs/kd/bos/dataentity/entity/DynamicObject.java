/*
 * Stand-in for the host platform's DynamicObject: one object (row) of an entity type, holding its
 * values by property name. A dotted name is read through references, e.g. "adminorg.org.id"; a
 * name the type holds as a whole (list rows keyed "evententry.detailentry.id") is read directly.
 * A reference holds the referenced id until it is read, then the object loaded from the store.
 * Entries are live DynamicObjectCollections. Reading nothing gives 0, false (an unset yes/no field too)
 * or null.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.MemoryStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        int dot = name.indexOf('.');
        if (property != null || dot < 0) {
            return getOwn(name, property);
        }
        String head = name.substring(0, dot);
        String rest = name.substring(dot + 1);
        DynamicProperty headProperty = type.getProperty(head);
        Object raw = values.get(head);
        if (headProperty instanceof BasedataProp && "id".equals(rest) && raw != null && !(raw instanceof DynamicObject)) {
            return raw;
        }
        Object value = getOwn(head, headProperty);
        return value instanceof DynamicObject ? ((DynamicObject) value).get(rest) : null;
    }

    private Object getOwn(String name, DynamicProperty property) {
        Object value = values.get(name);
        if (property instanceof EntryProp && value == null) {
            value = new DynamicObjectCollection(((EntryProp) property).getItemType());
            values.put(name, value);
        } else if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            DynamicObject referenced = MemoryStore.load(((BasedataProp) property).getBaseEntityId(), value);
            if (referenced != null) {
                values.put(name, referenced);
            }
            return referenced;
        } else if (value == null && property != null && "bool".equals(property.getKind())) {
            return Boolean.FALSE;
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        values.put(name, property == null ? value : property.convert(value));
    }

    /** The stored value without loading a reference: a referenced object's id stays an id. */
    public Object getRaw(String name) {
        Object value = values.get(name);
        return value instanceof DynamicObject && type.getProperty(name) instanceof BasedataProp
                ? ((DynamicObject) value).getPkValue() : value;
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && DynamicProperty.toBoolean(value);
    }

    public Date getDate(String name) {
        return DynamicProperty.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * A deep copy typed as the given type (the same type, or a view of the same entity), holding
     * references as ids and copying entry rows, as the store keeps and hands out rows.
     */
    public DynamicObject copyAs(DynamicObjectType target) {
        DynamicObject copy = new DynamicObject(target);
        values.forEach((name, value) -> {
            DynamicProperty property = target.getProperty(name);
            if (value instanceof DynamicObjectCollection) {
                if (property instanceof EntryProp) {
                    DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                    ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copyAs(rows.getDynamicObjectType())));
                }
            } else {
                copy.values.put(name, getRaw(name));
            }
        });
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
