/*
 * Writes a reference property into response data: when the prefix map has an entry for this
 * property's full path, the referenced record is converted by PropertyHandleUtil.toMap against the
 * base entity, otherwise only its primary key is written. A null or non-record value is copied as
 * is.
 */
package kd.bos.openapi.handle.prop;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.openapi.handle.AbstractPropertyHandle;
import kd.bos.openapi.handle.PropertyHandleUtil;

/**
 * 基础资料属性值处理：选择了基础资料的属性（如 supplier.number）时返回其属性，否则返回其主键；
 * 由平铺查询行赋值时按主键引用基础资料
 *
 * @see BasedataProp
 */
public class BasedataPropHandle extends AbstractPropertyHandle<BasedataProp> {

    public BasedataPropHandle(BasedataProp prop) {
        super(prop);
    }

    @Override
    public void copyValue(DynamicObject source, Map<String, Object> target) {
        Object value = source.get(propName);
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            String fullPropName = getCurrFullPropName();
            value = prefixMap.containsKey(fullPropName)
                    ? PropertyHandleUtil.toMap(id, prop.getBaseEntityId(), fullPropName, ref, prefixMap) : ref.getPkValue();
        }
        target.put(propName, value);
    }
}
