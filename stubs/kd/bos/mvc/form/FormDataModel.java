/*
 * Stand-in for the host platform's form data model: works directly on one object of the form's
 * entity. A field that the header lacks is looked up in the entries (row 0 unless a row is given).
 * setValue of an id on a reference keeps the id; the object loads the referenced row when read.
 */
package kd.bos.mvc.form;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;

public class FormDataModel implements IDataModel {

    private DynamicObject data;
    private boolean changed;
    private boolean loaded;

    public FormDataModel(DynamicObjectType type) {
        data = new DynamicObject(type);
    }

    /** The property of that key in the type's header or, failing that, in its entries; null when none. */
    public static DynamicProperty findProperty(DynamicObjectType type, String key) {
        DynamicProperty found = type.getProperty(key);
        for (IDataEntityProperty p : type.getProperties()) {
            if (found == null && p instanceof EntryProp) {
                found = findProperty(((EntryProp) p).getItemType(), key);
            }
        }
        return found;
    }

    /** The object that holds the field: the data entity, or that row of the entry having it (null past its end). */
    private DynamicObject owner(String key, int row) {
        if (data.getDataEntityType().getProperty(key) == null) {
            for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
                if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(key) != null) {
                    DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                    return row < rows.size() ? rows.get(row) : null;
                }
            }
        }
        return data;
    }

    @Override
    public Object getValue(String key) {
        DynamicObject owner = owner(key, 0);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        Objects.requireNonNull(owner(key, rowIndex), () -> "No row " + rowIndex + " for " + key).set(key, value);
        changed = true;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    /** Host: binds loaded (or newly created) data to the page. */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        loaded = true;
        changed = false;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        changed = true;
    }

    /** The model reads the data entity itself, so there is no separate cache to refresh. */
    @Override
    public void updateEntryCache(DynamicObjectCollection entryRows) {
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        changed = true;
        return rows.size() - 1;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public boolean isDataLoaded() {
        return loaded;
    }
}
