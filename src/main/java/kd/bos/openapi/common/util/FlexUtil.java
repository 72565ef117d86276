/*
 * Flattens the flex-field record held under a FlexProp into a map of dimension name to value in
 * the record's property order, turning referenced records into their primary keys and locale
 * strings into current-language text. The id property and collection properties are skipped. A
 * missing or non-record value, or one whose every dimension is null or empty text, gives null.
 */
package kd.bos.openapi.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.property.FlexProp;

/**
 * 弹性域字段的值
 */
public class FlexUtil {

    /**
     * @param source 数据包
     * @param flexProp 弹性域属性
     * @return 弹性域各维度的值（基础资料为其主键）；弹性域为空或各维度均为空时为null
     */
    public static Map<String, Object> getFlexValue(DynamicObject source, FlexProp flexProp) {
        Object flex = source.get(flexProp.getName());
        if (!(flex instanceof DynamicObject)) {
            return null;
        }
        DynamicObject record = (DynamicObject) flex;
        Map<String, Object> values = new LinkedHashMap<>();
        boolean empty = true;
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            if ("id".equals(property.getName()) || property instanceof DynamicCollectionProperty) {
                continue;
            }
            Object value = record.get(property.getName());
            value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                    : value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value;
            // One non-empty dimension clears the flag for the rest of the loop.
            empty &= value == null || "".equals(value);
            values.put(property.getName(), value);
        }
        return empty ? null : values;
    }
}
