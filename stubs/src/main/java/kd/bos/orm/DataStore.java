/*
 * Platform stand-in (kd.bos): the in-memory store behind the service helpers. It holds the app's
 * metadata (metadata.json on the class path) and the rows of the user's JSON data file, one array
 * per entity with references by id, and writes them back to that file at the end of a run.
 */
package kd.bos.orm;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class DataStore {
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final JSONObject META = JSON.parseObject(
            new Scanner(DataStore.class.getResourceAsStream("/metadata.json"), "UTF-8").useDelimiter("\\A").next(),
            Feature.OrderedField);
    private static JSONObject data = new JSONObject();
    private static Path file;
    private static String opened;
    private static long lastId;

    public static void open(Path dataFile) throws Exception {
        file = dataFile;
        opened = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
        data = JSON.parseObject(opened, Feature.OrderedField);
        opened = snapshot();
    }

    /** Writes the store back to the data file, unless the run changed nothing. */
    public static void write() throws Exception {
        if (!snapshot().equals(opened)) {
            Files.write(file, JSON.toJSONString(data, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
        }
    }

    public static String snapshot() {
        return JSON.toJSONString(data);
    }

    public static void restore(String snapshot) {
        data = JSON.parseObject(snapshot, Feature.OrderedField);
    }

    /** A top-level value of the data file that is no entity, such as the app parameters. */
    public static Object setting(String key) {
        return data.get(key);
    }

    public static DynamicObjectType type(String entity) {
        JSONObject fields = META.getJSONObject("entities").getJSONObject(entity);
        if (fields == null) {
            throw new KDBizException("entity not found: " + entity);
        }
        return new DynamicObjectType(entity, fields);
    }

    public static JSONArray rows(String entity) {
        type(entity);
        JSONArray rows = data.getJSONArray(entity);
        if (rows == null) {
            rows = new JSONArray();
            data.put(entity, rows);
        }
        return rows;
    }

    public static List<DynamicObject> query(String entity, QFilter[] filters) {
        DynamicObjectType type = type(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (Object row : rows(entity)) {
            boolean match = true;
            for (QFilter filter : filters) {
                match = match && filter.test(path -> value(type, (JSONObject) row, path));
            }
            if (match) {
                result.add(toObject(type, (JSONObject) row));
            }
        }
        return result;
    }

    /** The value of a dotted path on a stored row; a path goes on through the referenced row. */
    private static Object value(DynamicObjectType type, JSONObject row, String path) {
        int dot = path.indexOf('.');
        Object value = row.get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0 || value == null) {
            return value;
        }
        String ref = type.refOf(path.substring(0, dot));
        JSONObject target = findRow(ref, "id", value);
        return target == null ? null : value(type(ref), target, path.substring(dot + 1));
    }

    /** The stored row of entity whose prop equals value, or null. */
    public static JSONObject findRow(String entity, String prop, Object value) {
        for (Object row : rows(entity)) {
            if (QFilter.equal(((JSONObject) row).get(prop), value)) {
                return (JSONObject) row;
            }
        }
        return null;
    }

    /** Resolves a reference: "entity" by its id, "entity.entry" by the id of an entry row. */
    public static DynamicObject resolve(String ref, Object id) {
        if (id == null || QFilter.equal(id, 0)) {
            return null;
        }
        int dot = ref.indexOf('.');
        if (dot < 0) {
            JSONObject row = findRow(ref, "id", id);
            return row == null ? null : toObject(type(ref), row);
        }
        DynamicObjectType type = type(ref.substring(0, dot));
        for (Object row : rows(type.getName())) {
            for (Object entryRow : ((JSONObject) row).getJSONArray(ref.substring(dot + 1))) {
                if (QFilter.equal(((JSONObject) entryRow).get("id"), id)) {
                    return toObject(type.entryOf(ref.substring(dot + 1)), (JSONObject) entryRow);
                }
            }
        }
        return null;
    }

    public static DynamicObject toObject(DynamicObjectType type, JSONObject row) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> field : row.entrySet()) {
            Object value = field.getValue();
            DynamicObjectType entry = type.entryOf(field.getKey());
            if (entry != null) {
                DynamicObjectCollection rows = new DynamicObjectCollection(entry);
                for (Object entryRow : (JSONArray) value) {
                    rows.add(toObject(entry, (JSONObject) entryRow));
                }
                value = rows;
            } else if ("id".equals(field.getKey()) && value instanceof Number) {
                value = ((Number) value).longValue();
            }
            object.set(field.getKey(), value);
        }
        return object;
    }

    public static JSONObject toRow(DynamicObject object) {
        JSONObject row = new JSONObject(true);
        if (object.getPkValue() == null) {
            object.set("id", lastId = Math.max(lastId + 1, System.currentTimeMillis()));
        }
        for (Map.Entry<String, Object> field : object.getValues().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    rows.add(toRow(entryRow));
                }
                value = rows;
            } else if (value instanceof Date) {
                value = new SimpleDateFormat(DATE_FORMAT).format(value);
            }
            row.put(field.getKey(), value);
        }
        return row;
    }

    /** Saves the object over its stored row, or adds it with a new id. */
    public static void save(DynamicObject object) {
        JSONArray rows = rows(object.getDataEntityType().getName());
        JSONObject row = toRow(object);
        JSONObject stored = findRow(object.getDataEntityType().getName(), "id", object.getPkValue());
        if (stored == null) {
            rows.add(row);
        } else {
            rows.set(rows.indexOf(stored), row);
        }
    }
}
