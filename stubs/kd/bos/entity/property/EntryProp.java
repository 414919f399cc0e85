/*
 * Stand-in for the host platform's entry property: a collection of rows of its own type inside an
 * object (an "entry", such as entryentity).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    private final DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType, String displayName) {
        super(name, "entry", displayName);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
