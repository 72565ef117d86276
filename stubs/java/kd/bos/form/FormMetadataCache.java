/*
 * Stand-in for the platform's form metadata cache: every form here shows the entity of the same
 * number (see EntityMetadataCache for the metadata files).
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.webapi.ExecuteOperation;
import kd.bos.entity.operate.webapi.Save;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        return new FormConfig(type.getName(), type.getAppId());
    }

    /**
     * The web API running the entity's operation of that key: Save for an operation of type save,
     * else ExecuteOperation (which fails each bill when the entity has no such operation).
     */
    public static AbstractOperateWebApi getFormOperationApi(String entityTypeId, String opNumber) {
        for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(entityTypeId)) {
            if (op.get("key").equals(opNumber) && "save".equals(op.get("type"))) {
                return new Save(opNumber);
            }
        }
        return new ExecuteOperation(opNumber);
    }
}
