/*
 * Stand-in for the host platform's BasedataProp: a reference to a row of another entity (the base
 * data). The row itself holds the referenced id; reading the property loads the referenced object
 * from the store.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.MetadataServiceHelper;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId, String displayName) {
        super(name, "ref", displayName);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return MetadataServiceHelper.getDataEntityType(baseEntityId);
    }
}
