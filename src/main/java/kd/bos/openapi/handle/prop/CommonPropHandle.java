/*
 * Plain fields keep the base class behavior: the value under the property name is copied directly.
 */
package kd.bos.openapi.handle.prop;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.openapi.handle.AbstractPropertyHandle;

/**
 * 普通字段属性值处理：文本、数值、日期、布尔等按值返回
 */
public class CommonPropHandle extends AbstractPropertyHandle<IDataEntityProperty> {

    public CommonPropHandle(IDataEntityProperty prop) {
        super(prop);
    }
}
