/*
 * Adds nothing to the base class: the stored value is copied unchanged in both directions.
 */
package kd.bos.openapi.handle.prop;

import kd.bos.entity.property.ComboProp;
import kd.bos.openapi.handle.AbstractPropertyHandle;

/**
 * 下拉列表属性值处理：返回选项的值
 *
 * @see ComboProp
 */
public class ComboPropHandle extends AbstractPropertyHandle<ComboProp> {

    public ComboPropHandle(ComboProp prop) {
        super(prop);
    }
}
