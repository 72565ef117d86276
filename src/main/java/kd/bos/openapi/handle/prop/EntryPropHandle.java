/*
 * Copies an entry property both ways. Into response data, each entry row becomes a map through
 * PropertyHandleUtil.toMap with the entry's full path as prefix, so nested properties follow the
 * fields selected under that path. From flat query rows, rows are grouped by the entry-row key in
 * the full-path column, in first-seen order, and each group fills one new row through
 * QueryApiUtil.queryObjToLoadObj before its id is set to the group key.
 */
package kd.bos.openapi.handle.prop;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.handle.AbstractPropertyHandle;
import kd.bos.openapi.handle.PropertyHandleUtil;
import kd.bos.openapi.service.query.QueryApiUtil;

/**
 * 分录属性值处理：返回分录行列表；由平铺查询行赋值时按分录行主键分组，每组生成一行分录
 *
 * @see EntryProp
 */
public class EntryPropHandle extends AbstractPropertyHandle<EntryProp> {

    public EntryPropHandle(EntryProp prop) {
        super(prop);
    }

    @Override
    public void copyValue(DynamicObject source, Map<String, Object> target) {
        String fullPropName = getCurrFullPropName();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : (DynamicObjectCollection) source.get(propName)) {
            rows.add(PropertyHandleUtil.toMap(id, entityName, fullPropName, row, prefixMap));
        }
        target.put(propName, rows);
    }

    @Override
    public void copyValue(List<DynamicObject> sourceList, DynamicObject target) {
        checkNull(sourceList, target);
        String fullPropName = getCurrFullPropName();
        // 没有分录行的单据，其平铺行的分录主键为空
        Map<Object, List<DynamicObject>> rows = sourceList.stream().filter(src -> DataUtil.l(src.get(fullPropName)) > 0)
                .collect(Collectors.groupingBy(src -> src.get(fullPropName), LinkedHashMap::new, Collectors.toList()));
        DynamicObjectCollection entry = (DynamicObjectCollection) target.get(prop);
        // The group key is the raw column value, so each new row gets its stored row id.
        rows.forEach((rowId, group) -> QueryApiUtil.queryObjToLoadObj(group, entry, select, fullPropName).set("id", rowId));
    }
}
