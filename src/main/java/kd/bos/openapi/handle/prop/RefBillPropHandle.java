/*
 * Wraps a RefBillProp in AbstractPropertyHandle by handing the property to the base constructor;
 * this class adds no handling of its own.
 */
package kd.bos.openapi.handle.prop;

import kd.bos.entity.property.RefBillProp;
import kd.bos.openapi.handle.AbstractPropertyHandle;

/**
 * 引用单据属性值处理：返回单据的主键
 *
 * @see RefBillProp
 */
public class RefBillPropHandle extends AbstractPropertyHandle<RefBillProp> {

    public RefBillPropHandle(RefBillProp prop) {
        super(prop);
    }
}
