/*
 * Flattens a list of base-data reference maps into one map of comma-joined values. Ids, numbers
 * and names are each collected across the list, skipping missing ones, and written under their own
 * key. "importprop" names the key that was written last. The number-key helpers cache the
 * referenced entity's number property per entity id in a static map shared by all instances.
 */
package kd.bos.openapi.service.save.service.convert;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;

class MulBasedata extends BaseConvert {

    static Map<String, String> formNumberKey = new ConcurrentHashMap<>();
    String formId;
    private static final String IMPORTPROP = "importprop";

    public MulBasedata(IDataEntityProperty type, Object source) {
        super(type, source);
    }

    @SuppressWarnings("unchecked")
    @Override
    Object Convert() {
        List<Object> sv = (List<Object>) getSource();
        StringBuilder sbNumber = new StringBuilder();
        StringBuilder sbName = new StringBuilder();
        StringBuilder sbId = new StringBuilder();

        for (Object o : sv) {
            Map<String, String> om = (Map<String, String>) o;
            appendIfNotNull(sbId, om.get("id"));
            appendIfNotNull(sbNumber, om.get("number"));
            appendIfNotNull(sbName, om.get("name"));
        }

        Map<String, String> kv = new HashMap<>();
        // The call order sets priority for "importprop": id beats number, which beats name.
        // Example: [{id:"1",number:"A"},{number:"B"}] gives number "A,B", id "1" and importprop
        // "id".
        setKeyValue(kv, sbName, "name");
        setKeyValue(kv, sbNumber, "number");
        setKeyValue(kv, sbId, "id");

        return kv;
    }

    private void appendIfNotNull(StringBuilder sb, Object value) {
        if (value != null) {
            sb.append(value).append(',');
        }
    }

    private void setKeyValue(Map<String, String> kv, StringBuilder sb, String key) {
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1); // 去掉最后一个逗号
            kv.put(IMPORTPROP, key);
            kv.put(key, sb.toString());
        }
    }

    String getSourceFormId() {
        if (formId == null) {
            formId = ((MulBasedataProp) getType()).getBaseEntityId();
        }
        return formId;
    }

    /**
     * getSourceFormId must run first because it fills formId, which the rest of this method reads.
     */
    String getSourceFormNumberKey() {
        String formNumber = formNumberKey.get(getSourceFormId());
        if (formNumber == null) {
            formNumberKey.put(formId, ((BasedataEntityType) MetadataServiceHelper.getDataEntityType(formId)).getNumberProperty());
        }
        return formNumberKey.get(formId);
    }

}
