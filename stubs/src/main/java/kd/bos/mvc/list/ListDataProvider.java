/*
 * Platform stand-in (kd.bos): hands a list's rows over; on select all, only their primary keys
 * when isOnlyPK4SelectedAllRows says so.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }

    public List<Object> getSelectedAllRows(String entityName) {
        List<Object> rows = new ArrayList<>();
        for (DynamicObject row : DataStore.query(entityName, new QFilter[0])) {
            rows.add(isOnlyPK4SelectedAllRows() ? row.getPkValue() : row);
        }
        return rows;
    }
}
