/*
 * Stand-in for the platform's web API appending entry rows to a stored bill: the request holds the
 * bill's "id" and, under an entry's name, the list of new row maps. The bill is saved by the form's
 * save operation with its rows and the new ones (see Save); the result's data is the bill's map.
 */
package kd.bos.entity.operate.webapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppendEntryRows extends Save {

    public AppendEntryRows() {
        super(null);
    }

    @Override
    public void initialize(String formId, Map<String, Object> data) {
        super.initialize(formId, data);
        operationKey = EntityMetadataCache.getDataEntityOperations(formId).getSave();
    }

    @Override
    public ApiResult execute() {
        Object id = data.get("id");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, formId);
        if (bill == null) {
            return notFound(id);
        }
        Map<String, Object> source = new HashMap<>();
        source.put("id", id);
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (bill.containsProperty(e.getKey()) && bill.get(e.getKey()) instanceof DynamicObjectCollection && e.getValue() instanceof List) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : bill.getDynamicObjectCollection(e.getKey())) {
                    rows.add(Map.of("id", row.getPkValue()));
                }
                source.put(e.getKey(), rows(rows, (List<?>) e.getValue()));
            }
        }
        ApiResult result = save(Collections.singletonList(source));
        if (result.isSuccess()) {
            result.setData(toMap(BusinessDataServiceHelper.loadSingle(id, formId)));
        }
        return result;
    }

    /**
     * The rows of the entry to save: the stored ones (maps holding their id) and the given ones.
     */
    protected List<Object> rows(List<Object> stored, List<?> given) {
        stored.addAll(given);
        return stored;
    }
}
