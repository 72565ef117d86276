/*
 * Handled exactly as base data: both copy directions come unchanged from BasedataPropHandle.
 */
package kd.bos.openapi.handle.prop;

import kd.bos.entity.property.ItemClassProp;

/**
 * 多类别基础资料（其表单由类型字段指定）属性值处理，同基础资料
 *
 * @see BasedataPropHandle
 * @see ItemClassProp
 */
public class ItemClassPropHandle extends BasedataPropHandle {

    public ItemClassPropHandle(ItemClassProp prop) {
        super(prop);
    }
}
