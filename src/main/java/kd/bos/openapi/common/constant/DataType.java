/*
 * The parameter types of an API's request and response definitions, by the type names the records
 * store (String, Long, ..., Array<Long>, Entries, Flex). validator converts a value to the type and
 * throws when it does not fit; an array type checks each element of a list, or a single value.
 */
package kd.bos.openapi.common.constant;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.function.Function;

import kd.bos.openapi.common.util.DataUtil;

public enum DataType {
    STRING("String", DataUtil::s),
    LONG("Long", DataUtil::l),
    INTEGER("Integer", DataUtil::i),
    BOOLEAN("Boolean", DataUtil::x),
    DECIMAL("Decimal", v -> new BigDecimal(v.toString().trim())),
    DATE("Date", DataUtil::t),
    DATE_TIME("DateTime", DataUtil::t),
    ARRAY_STRING("Array<String>", DataUtil::s),
    ARRAY_LONG("Array<Long>", DataUtil::l),
    ARRAY_INTEGER("Array<Integer>", DataUtil::i),
    ARRAY_DATE("Array<Date>", DataUtil::t),
    ENTRIES("Entries", v -> v),
    FLEX("Flex", v -> v);

    private final String type;
    private final Function<Object, Object> converter;

    DataType(String type, Function<Object, Object> converter) {
        this.type = type;
        this.converter = converter;
    }

    public String type() {
        return type;
    }

    /**
     * 校验并转换参数值，null不校验
     *
     * @param value 参数值
     * @return 转换后的值
     */
    public Object validator(Object value) {
        if (value == null) {
            return null;
        }
        if (type.startsWith("Array<") && value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item != null) {
                    converter.apply(item);
                }
            }
            return value;
        }
        return converter.apply(value);
    }

    /**
     * @param type 参数类型名称，不区分大小写
     * @return 对应的类型，空或未知类型按String处理
     */
    public static DataType getByType(String type) {
        for (DataType dataType : values()) {
            if (dataType.type.equalsIgnoreCase(type)) {
                return dataType;
            }
        }
        return STRING;
    }
}
