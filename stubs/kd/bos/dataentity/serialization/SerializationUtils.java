/*
 * Stand-in for the host platform's SerializationUtils: JSON text to and from objects, through
 * fastjson. Maps read back are mutable.
 */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}
