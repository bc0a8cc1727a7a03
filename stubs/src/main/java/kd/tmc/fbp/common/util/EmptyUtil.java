package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Stand-in for the treasury base module: emptiness checks. null, "", an empty array, collection or
 * map count as empty.
 */
public class EmptyUtil {
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
