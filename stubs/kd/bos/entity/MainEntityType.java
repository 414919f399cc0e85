/*
 * Stand-in for the host platform's MainEntityType: the type of an entity (or form) as its schema
 * describes it. Besides the properties it knows the entity whose rows it reads (itself, or the
 * entity it is a view of), its list columns in layout order, and the kinds of its form controls.
 */
package kd.bos.entity;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final String storeName;
    private final List<String> columns;
    private final Map<String, String> controls;

    public MainEntityType(String name, String storeName, List<String> columns, Map<String, String> controls) {
        super(name);
        this.storeName = storeName;
        this.columns = columns;
        this.controls = controls;
    }

    /** The entity whose stored rows this entity reads and writes. */
    public String getStoreName() {
        return storeName;
    }

    /** Field keys of the list columns, in layout order. */
    public List<String> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    /** Control key to control kind (tab, button, basedata, html, split, attachment, custom...). */
    public Map<String, String> getControls() {
        return Collections.unmodifiableMap(controls);
    }
}
