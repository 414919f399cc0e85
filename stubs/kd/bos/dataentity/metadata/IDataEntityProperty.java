/*
 * Stand-in for the host platform's IDataEntityProperty: a property of an entity type, known by its
 * field key and its display name.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();
}
