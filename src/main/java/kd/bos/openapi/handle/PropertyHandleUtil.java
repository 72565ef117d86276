package kd.bos.openapi.handle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 数据包按属性标识转为返回数据
 */
public class PropertyHandleUtil {

    /**
     * 单据头数据包转为返回数据
     * @param formId 表单标识
     * @param rootPrefix 单据头的路径，为 $
     * @param objs 数据包
     * @param prefixMap 按上级路径分组的选择字段
     * @return 每个数据包一行；数据包为null时返回null
     */
    public static List<Map<String, Object>> toMapListRoot(String formId, String rootPrefix, DynamicObject[] objs,
            Map<String, Set<String>> prefixMap) {
        if (objs == null) {
            return null;
        }
        List<Map<String, Object>> rows = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            rows.add(toMap(obj.getPkValue(), formId, rootPrefix, obj, prefixMap));
        }
        return rows;
    }

    /**
     * 数据包转为返回数据，只含路径下选择的属性；路径下未选择属性时含全部属性
     * @param id 所属单据的主键
     * @param entityName 数据包所属表单
     * @param fullPropName 数据包的路径：单据头为 $，分录为分录标识，基础资料为其属性全路径
     * @param obj 数据包
     * @param prefixMap 按上级路径分组的选择字段
     * @return 属性名与值
     */
    public static Map<String, Object> toMap(Object id, String entityName, String fullPropName, DynamicObject obj,
            Map<String, Set<String>> prefixMap) {
        Map<String, Object> map = new LinkedHashMap<>();
        Set<String> names = prefixMap.get(fullPropName);
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (names == null || names.contains(property.getName())) {
                PropertyHandleFactory.createHandle(id, entityName, fullPropName, property, prefixMap).copyValue(obj, map);
            }
        }
        return map;
    }
}
