/*
 * Material references reuse BasedataPropHandle unchanged, returning the primary key or the
 * selected properties.
 */
package kd.bos.openapi.handle.prop;

import kd.bos.entity.property.MaterielProp;

/**
 * 物料属性值处理，同基础资料
 *
 * @see BasedataPropHandle
 * @see MaterielProp
 */
public class MaterielPropHandle extends BasedataPropHandle {

    public MaterielPropHandle(MaterielProp prop) {
        super(prop);
    }
}
