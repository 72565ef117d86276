/*
 * Decides whether a property is left out of queries, using its isDbIgnore flag alone.
 */
package kd.bos.openapi.base.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 实体属性的判断
 */
public class DynamicPropertyUtil {

    /**
     * @param property 属性
     * @return 是否不参与查询：没有存储字段的属性不能由查询结果赋值
     */
    public static boolean notIncludeProperty(IDataEntityProperty property) {
        return property.isDbIgnore();
    }
}
