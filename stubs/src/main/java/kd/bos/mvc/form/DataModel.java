/*
 * Platform stand-in (kd.bos): the data model of an opened form.
 */
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;

public class DataModel implements IDataModel {
    private final DynamicObjectType type;
    private DynamicObject data;

    public DataModel(DynamicObjectType type) {
        this.type = type;
        createNewData();
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public Object getValue(String name) {
        return data.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        // This stub only stores the value, while the platform's setValue also raises
        // propertyChanged on the plug-ins.
        data.set(name, value);
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(type);
    }
}
