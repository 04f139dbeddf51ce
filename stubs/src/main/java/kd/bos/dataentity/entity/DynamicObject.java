/*
 * Platform stand-in (kd.bos): one data row of an entity. A reference field holds the id that is
 * stored and is resolved to the referenced DynamicObject when it is first read; a name with dots
 * reads on through references, e.g. org.name.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicObject ref = getDynamicObject(name.substring(0, dot));
            return ref == null ? null : ref.get(name.substring(dot + 1));
        }
        Object value = values.get(name);
        String ref = type.refOf(name);
        if (ref != null && !(value instanceof DynamicObject)) {
            value = DataStore.resolve(ref, value);
            values.put(name, value);
        }
        return value;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        // This stub reads the field named id, while the platform reads whichever field the entity
        // type marks as its primary key.
        return values.get("id");
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object rows = get(name);
        if (rows == null) {
            rows = new DynamicObjectCollection(type.entryOf(name));
            set(name, rows);
        }
        return (DynamicObjectCollection) rows;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        Object value = get(name);
        try {
            return value instanceof String ? new SimpleDateFormat(DataStore.DATE_FORMAT).parse((String) value) : (Date) value;
        } catch (ParseException e) {
            throw new IllegalArgumentException(name + ": " + value, e);
        }
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    @Override
    public String toString() {
        return DataStore.toRow(this).toJSONString();
    }
}
