package kd.bos.openapi.handle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 属性值处理：数据包与返回数据之间、平铺查询行与数据包之间复制一个属性的值
 */
public interface PropertyHandle {

    /**
     * 把数据包中该属性的值写入返回数据
     * @param source 数据包
     * @param target 返回数据
     */
    void copyValue(DynamicObject source, Map<String, Object> target);

    /**
     * 由同一数据包的平铺查询行给数据包的该属性赋值
     * @param sourceList 平铺查询行，列名为属性全路径
     * @param target 数据包
     */
    void copyValue(List<DynamicObject> sourceList, DynamicObject target);
}
