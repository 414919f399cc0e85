/*
 * Stand-in for the host platform's DynamicObjectType: the named type of an entity or of an entry's
 * rows, with its properties in schema order. Every type has the long property "id".
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        addProperty(new DynamicProperty("id", "long", "ID"));
    }

    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    /** The property of that exact name, or null. */
    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection collection = new DataEntityPropertyCollection();
        collection.addAll(properties.values());
        return collection;
    }
}
