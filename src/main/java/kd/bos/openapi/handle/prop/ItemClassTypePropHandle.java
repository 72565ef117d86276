/*
 * Adds nothing to the base class, so the type property's stored value is copied unchanged under
 * its name.
 */
package kd.bos.openapi.handle.prop;

import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.openapi.handle.AbstractPropertyHandle;

/**
 * 多类别基础资料的类型属性值处理：返回基础资料的表单标识
 *
 * @see ItemClassTypeProp
 */
public class ItemClassTypePropHandle extends AbstractPropertyHandle<ItemClassTypeProp> {

    public ItemClassTypePropHandle(ItemClassTypeProp prop) {
        super(prop);
    }
}
