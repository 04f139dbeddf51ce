/*
 * Platform stand-in (kd.bos): an entity or entry type from metadata.json, where a field whose value
 * is a text names the entity it references and a field whose value is an object is an entry.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.JSONObject;

public class DynamicObjectType {
    private final String name;
    private final JSONObject fields;

    public DynamicObjectType(String name, JSONObject fields) {
        this.name = name;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public String refOf(String field) {
        Object spec = fields.get(field);
        return spec instanceof String ? (String) spec : null;
    }

    public DynamicObjectType entryOf(String field) {
        Object spec = fields.get(field);
        return spec instanceof JSONObject ? new DynamicObjectType(field, (JSONObject) spec) : null;
    }
}
