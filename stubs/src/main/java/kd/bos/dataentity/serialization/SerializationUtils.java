package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the host platform's API: JSON serialization, handed on to fastjson.
 */
public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONStringWithDateFormat(value, "yyyy-MM-dd");
    }
}
