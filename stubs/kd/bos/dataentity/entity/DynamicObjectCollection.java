/*
 * Stand-in for the host platform's DynamicObjectCollection: the live rows of an entry (or of a
 * query result), all of one row type.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType type;

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Appends a new row of the row type, with an id of its own, and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        row.set("id", MemoryStore.nextId());
        add(row);
        return row;
    }
}
