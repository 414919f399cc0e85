/*
 * Stand-in for the HR base platform's HRDynamicObjectUtils: copy sets each property of the
 * target's type, except id, that the source's type has too: a reference as the referenced object
 * (or its id when that is not in the store), entry rows as new rows copied the same way.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class HRDynamicObjectUtils {

    public static void copy(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || !source.containsProperty(name)) {
                continue;
            }
            Object value = source.get(name);
            if (property instanceof EntryProp) {
                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                    ((DynamicObjectCollection) value).forEach(row -> copy(row, rows.addNew()));
                }
            } else if (!(value instanceof DynamicObjectCollection)) {
                target.set(name, value == null ? source.getRaw(name) : value);
            }
        }
    }
}
