/*
 * Stand-in for the platform's web API of a form: it is initialized with the form and the request
 * map, then executed to an ApiResult. The web APIs here (kd.bos.entity.operate.webapi) read bills
 * by "id"; a bill's data is answered as a map of its properties: entries as lists of row maps, a
 * basedata as its id, a multi-language text as the current language's text.
 */
package kd.bos.form.operate.webapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;

public abstract class AbstractOperateWebApi {

    protected String formId;
    protected Map<String, Object> data;

    public void initialize(String formId, Map<String, Object> data) {
        this.formId = formId;
        this.data = data;
    }

    public abstract ApiResult execute();

    protected static Map<String, Object> toMap(DynamicObject dataEntity) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : dataEntity.getDataEntityType().getProperties()) {
            Object value = p.getValue(dataEntity);
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(toMap(row)));
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof LocaleString) {
                value = ((LocaleString) value).getLocaleValue();
            }
            map.put(p.getName(), value);
        }
        return map;
    }

    /**
     * A failed result: the bill of that id is not found.
     */
    protected static ApiResult notFound(Object id) {
        ApiResult result = new ApiResult();
        result.setSuccess(false);
        result.setMessage(String.format(ResManager.loadKDString("数据%s不存在或已被删除。", "AbstractOperateWebApi_0",
                "bos-entity-business"), id));
        return result;
    }
}
