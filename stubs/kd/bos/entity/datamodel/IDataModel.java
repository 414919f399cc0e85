/* Stand-in for the host platform's IDataModel: a form's data, one object of the form's entity. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    void deleteEntryData(String entryKey);

    void updateEntryCache(DynamicObjectCollection entryRows);

    int createNewEntryRow(String entryKey);

    DynamicObjectCollection getEntryEntity(String entryKey);

    boolean isDataLoaded();
}
