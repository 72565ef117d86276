/*
 * Copies a multi-select reference property, stored as collection rows that each hold a reference
 * under fbasedataid. Into response data it lists each non-null reference as a map of its selected
 * properties when the prefix map has this path, else as its primary key. From flat query rows it
 * keeps rows whose full-path column passes the positive-key check, drops repeated keys and adds
 * one collection row per remaining key.
 */
package kd.bos.openapi.handle.prop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.handle.AbstractPropertyHandle;
import kd.bos.openapi.handle.PropertyHandleUtil;

/**
 * 多选基础资料属性值处理：返回所选基础资料的列表，选择了其属性时为各自的属性，否则为主键；
 * 由平铺查询行赋值时按主键去重后逐个引用
 *
 * @see MulBasedataProp
 */
public class MulBasedataPropHandle extends AbstractPropertyHandle<MulBasedataProp> {

    /**
     * Column of each collection row that holds the referenced record.
     */
    private static final String BASEDATA_ID = "fbasedataid";

    public MulBasedataPropHandle(MulBasedataProp prop) {
        super(prop);
    }

    @Override
    public void copyValue(DynamicObject source, Map<String, Object> target) {
        String fullPropName = getCurrFullPropName();
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : (DynamicObjectCollection) source.get(propName)) {
            DynamicObject ref = (DynamicObject) row.get(BASEDATA_ID);
            if (ref != null) {
                values.add(prefixMap.containsKey(fullPropName)
                        ? PropertyHandleUtil.toMap(id, prop.getBaseEntityId(), fullPropName, ref, prefixMap) : ref.getPkValue());
            }
        }
        target.put(propName, values);
    }

    @Override
    public void copyValue(List<DynamicObject> sourceList, DynamicObject target) {
        checkNull(sourceList, target);
        String fullPropName = getCurrFullPropName();
        DynamicObjectCollection rows = (DynamicObjectCollection) target.get(prop);
        for (DynamicObject src : distinctByProp(sourceList, src -> DataUtil.l(src.get(fullPropName)) > 0, src -> src.get(fullPropName))) {
            // Only the key is set; e.g. rows with keys 5, 5 and 7 add two rows, for 5 and 7.
            rows.addNew().set(BASEDATA_ID, src.get(fullPropName));
        }
    }
}
