/*
 * Holds the blankness test the helpers use before filling or skipping a value.
 */
package kd.scmc.conm.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 通用工具类
 */
public class CommonUtils {

    /**
     * 为 null、空白字符串、空集合、空 Map 或空数组时返回 true
     */
    public static boolean isNull(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // Any other object, such as the number 0 or Boolean false, counts as present; arrays of
        // any element type are blank only at length zero.
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }
}
