/*
 * Serialises data packages into ordered maps keyed by property name. serializeToMap maps each
 * package with toMap, which recurses into entry collections and reduces references and localised
 * texts. toMap then uses isDefaultValue to drop empty or default values, unless the caller asks to
 * keep them.
 */
package kd.bos.openapi.base.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 数据包按属性标识序列化为返回数据
 */
public class DynamicObjectUtil {

    /**
     * 数据包序列化：只含类型中的属性，分录为行列表，基础资料为其主键，多语言文本为当前语言的文本
     * @param objs 数据包
     * @param type 含所选属性的类型
     * @param serializeDefaultValue 是否含值为空或默认值的属性
     * @return 每个数据包一行；数据包为null时返回null
     */
    public static List<Map<String, Object>> serializeToMap(DynamicObject[] objs, DynamicObjectType type, boolean serializeDefaultValue) {
        if (objs == null) {
            return null;
        }
        // An empty array gives an empty list, and the output order matches the input order.
        List<Map<String, Object>> rows = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            rows.add(toMap(obj, type, serializeDefaultValue));
        }
        return rows;
    }

    private static Map<String, Object> toMap(DynamicObject obj, DynamicObjectType type, boolean serializeDefaultValue) {
        Map<String, Object> map = new LinkedHashMap<>();
        // The type's property order becomes the key order, because the map is linked.
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = obj.get(property.getName());
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType rowType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                // Entry rows are serialised with the row type, so nested maps follow the same
                // default-value switch.
                value = serializeToMap(((List<?>) value).toArray(new DynamicObject[0]), rowType, serializeDefaultValue);
            } else if (value instanceof DynamicObject) {
                // A referenced object collapses to its primary key only.
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof LocaleString) {
                value = ((LocaleString) value).getLocaleValue();
            }
            // A dropped property is absent from the map, not mapped to null.
            if (serializeDefaultValue || !isDefaultValue(property, value)) {
                map.put(property.getName(), value);
            }
        }
        return map;
    }

    private static boolean isDefaultValue(IDataEntityProperty property, Object value) {
        // Only a DynamicProperty has a declared default; for any other property def is null.
        Object def = property instanceof DynamicProperty ? ((DynamicProperty) property).getDefValue() : null;
        if (value instanceof BigDecimal) {
            // BigDecimal is compared by value, not scale, so 0.00 counts as default when def is
            // zero or is not a BigDecimal.
            return ((BigDecimal) value).compareTo(def instanceof BigDecimal ? (BigDecimal) def : BigDecimal.ZERO) == 0;
        }
        // Null and the empty string always count as default, whatever def is.
        return value == null || "".equals(value) || Objects.equals(value, def);
    }
}
