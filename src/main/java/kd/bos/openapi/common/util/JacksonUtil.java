/*
 * Jackson helpers without checked exceptions: a failure to read or write throws
 * IllegalArgumentException. Unknown properties are ignored when reading.
 */
package kd.bos.openapi.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Wraps one shared ObjectMapper so callers read, write and convert JSON without handling checked
 * exceptions: readValue and writeValueAsString rethrow JsonProcessingException as
 * IllegalArgumentException with the same message, while convertValue leaves Jackson's own
 * unchecked failure as it is. isJson only checks brackets on the trimmed text and does not parse.
 */
public class JacksonUtil {

    /**
     * Shared by all calls, which ObjectMapper allows once configured; a bean with no properties
     * writes as {} instead of failing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    /**
     * 去除首尾空白后是否为JSON对象或数组
     */
    public static boolean isJson(String s) {
        if (s == null) {
            return false;
        }
        String text = s.trim();
        // && binds before ||, so only matching outer brackets count: "{]" is false, "{x}" is true.
        return text.startsWith("{") && text.endsWith("}") || text.startsWith("[") && text.endsWith("]");
    }

    public static <T> T convertValue(Object value, TypeReference<T> type) {
        return MAPPER.convertValue(value, type);
    }

    public static <T> T readValue(String json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * @return JSON文本，null为 "null"
     */
    public static String writeValueAsString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
