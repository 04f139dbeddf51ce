/*
 * Platform stand-in (kd.bos): the data of an opened form, one DynamicObject of the form's entity.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
    DynamicObjectType getDataEntityType();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String name);

    void setValue(String name, Object value);

    /** Starts a new, empty data entity, as for each imported row. */
    void createNewData();
}
