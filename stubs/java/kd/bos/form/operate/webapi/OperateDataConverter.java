/*
 * Stand-in for the platform's data converter of the web API: it writes a request map into the data
 * entity of a model by the form's metadata, for any form. A key that is a property of the entity
 * sets it (converted to the property's type); other keys are left alone. "id" sets the primary key
 * of a new entity or row. A basedata field takes a map ({"id": ..} or {"<property>": ..} of the
 * referenced form, e.g. {"number": "S001"}), an id (number) or a number (text); a multi-basedata
 * field a list of such values or the import map {"importprop": "number", "number": "A,B"}; an
 * entry a list of row maps. Given entry rows become the entry: a row matches a stored row by its
 * id (EntyRowMatchStyle.PrimaryKey; an unknown id of a stored bill is an error unless the source
 * holds "isCheckEntryId": "false") or by position, the others are new rows.
 *
 * The steps of a bill: filterBasedatas finds the ids of the basedata given (kept in getBasePKs),
 * cacheBasedataPKIds loads those records (kept by form and id), convertComplexProperty sets the
 * values. Errors are kept by row in getContextErrorInfo, and the source map gets "_ERROR_DATA_".
 * A referenced record must be enabled while the importable check is on, and the main organization
 * must be one the permission result allows.
 */
package kd.bos.form.operate.webapi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OperateDataConverter {

    private static final String SYSTEM = "bos-form-business";
    private static final String ID = "id";

    private final IDataModel model;
    private final Map<BasedataItem, Object> basePKs;
    private final Map<String, Map<Object, DynamicObject>> baseObjs;
    private final Map<Integer, List<String>> contextErrorInfo = new HashMap<>();
    private HasPermDimObjResult hasPermResult;
    private boolean modify;
    private boolean checkImportable = true;
    private boolean checkEntryId = true;
    private EntyRowMatchStyle entyRowMatchStyle = EntyRowMatchStyle.PrimaryKey;
    private List<String> dataConvertOrder = new ArrayList<>();

    /**
     * @param basePKs  basedata ids found before (by lookup key), or null
     * @param baseObjs basedata records loaded before (by form and id), or null
     */
    public OperateDataConverter(IDataModel model, Map<BasedataItem, Object> basePKs, Map<String, Map<Object, DynamicObject>> baseObjs) {
        this.model = model;
        this.basePKs = basePKs != null ? basePKs : new HashMap<>();
        this.baseObjs = baseObjs != null ? baseObjs : new HashMap<>();
    }

    /**
     * Starts the next bill. Flag 1 forgets the errors of the last bill, flag 2 its settings (modify,
     * importable check, row match style); 3 does both. Found basedata stay known.
     */
    public void beginNewBill(int flags) {
        if ((flags & 1) != 0) {
            contextErrorInfo.clear();
        }
        if ((flags & 2) != 0) {
            modify = false;
            checkImportable = true;
            entyRowMatchStyle = EntyRowMatchStyle.PrimaryKey;
        }
    }

    public void setHasPermResult(HasPermDimObjResult hasPermResult) {
        this.hasPermResult = hasPermResult;
    }

    /**
     * @param modify true when the entity is a stored bill being changed
     */
    public void setModify(boolean modify) {
        this.modify = modify;
    }

    public boolean isModify() {
        return modify;
    }

    public void setEntyRowMatchStyle(EntyRowMatchStyle entyRowMatchStyle) {
        this.entyRowMatchStyle = entyRowMatchStyle;
    }

    /**
     * @param dataConvertOrder fields set first, in this order
     */
    public void setDataConvertOrder(List<String> dataConvertOrder) {
        this.dataConvertOrder = dataConvertOrder;
    }

    /**
     * The errors of the bill by row (0 for the bill; live map).
     */
    public Map<Integer, List<String>> getContextErrorInfo() {
        return contextErrorInfo;
    }

    public ModelEventProxy getModelEventProxy() {
        return model.getService(ModelEventProxy.class);
    }

    public Map<BasedataItem, Object> getBasePKs() {
        return basePKs;
    }

    public void setCheckImportable(boolean checkImportable) {
        this.checkImportable = checkImportable;
    }

    /**
     * Finds the ids of the basedata the source gives by another property than the id (one query
     * per form and property).
     */
    public void filterBasedatas(Map<String, Object> sourceData, DynamicObject dataEntity, int row) {
        Map<String, Map<String, Set<Object>>> lookups = new HashMap<>();
        collect(sourceData, dataEntity.getDataEntityType(), lookups);
        lookups.forEach((form, byProperty) -> byProperty.forEach((property, values) -> {
            values.removeIf(v -> basePKs.containsKey(new BasedataItem(form, property, v)));
            if (ID.equals(property)) {
                values.forEach(v -> basePKs.put(new BasedataItem(form, ID, v), v));
            } else if (!values.isEmpty()) {
                for (DynamicObject found : QueryServiceHelper.query(form, ID + "," + property,
                        new QFilter[] {new QFilter(property, "in", values)})) {
                    basePKs.putIfAbsent(new BasedataItem(form, property, found.getString(property)), found.get(ID));
                }
            }
        }));
    }

    @SuppressWarnings("unchecked")
    private void collect(Map<String, Object> source, DynamicObjectType type, Map<String, Map<String, Set<Object>>> lookups) {
        for (Map.Entry<String, Object> e : source.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            List<BasedataItem> items = new ArrayList<>();
            if (p instanceof BasedataProp) {
                items.add(item(((BasedataProp) p).getBaseEntityId(), e.getValue()));
            } else if (p instanceof MulBasedataProp) {
                items.addAll(items(((MulBasedataProp) p).getBaseEntityId(), e.getValue()));
            } else if (p instanceof DynamicCollectionProperty && e.getValue() instanceof List) {
                for (Object row : (List<Object>) e.getValue()) {
                    collect((Map<String, Object>) row, ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), lookups);
                }
            }
            for (BasedataItem item : items) {
                if (item != null) {
                    lookups.computeIfAbsent(item.getEntityNumber(), k -> new HashMap<>())
                            .computeIfAbsent(item.getProperty(), k -> new LinkedHashSet<>()).add(item.getValue());
                }
            }
        }
    }

    /**
     * The lookup key of a basedata value, or null when it gives none.
     */
    @SuppressWarnings("unchecked")
    private static BasedataItem item(String form, Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            if (!ObjectUtils.isEmpty(map.get(ID))) {
                return new BasedataItem(form, ID, DataStore.id(map.get(ID)));
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(form);
            for (Map.Entry<String, Object> e : map.entrySet()) {
                if (type.getProperty(e.getKey()) != null && !ObjectUtils.isEmpty(e.getValue())) {
                    return new BasedataItem(form, e.getKey(), e.getValue().toString());
                }
            }
            return null;
        }
        if (value instanceof Number) {
            return new BasedataItem(form, ID, ((Number) value).longValue());
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(form);
            return new BasedataItem(form, type instanceof BasedataEntityType ? ((BasedataEntityType) type).getNumberProperty() : "number", value);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<BasedataItem> items(String form, Object value) {
        List<BasedataItem> items = new ArrayList<>();
        if (value instanceof Map && ((Map<String, Object>) value).containsKey("importprop")) {
            String property = (String) ((Map<String, Object>) value).get("importprop");
            for (String v : String.valueOf(((Map<String, Object>) value).get(property)).split(",")) {
                items.add(item(form, Map.of(property, v.trim())));
            }
        } else if (value instanceof Collection) {
            for (Object v : (Collection<Object>) value) {
                items.add(item(form, v));
            }
        }
        return items;
    }

    /**
     * Loads the basedata records of the ids found that are not loaded yet.
     */
    public void cacheBasedataPKIds() {
        Map<String, Set<Object>> missing = new HashMap<>();
        basePKs.forEach((item, id) -> {
            if (id != null && !baseObjs.getOrDefault(item.getEntityNumber(), Map.of()).containsKey(id)) {
                missing.computeIfAbsent(item.getEntityNumber(), k -> new HashSet<>()).add(id);
            }
        });
        missing.forEach((form, ids) -> {
            for (DynamicObject record : BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(form))) {
                baseObjs.computeIfAbsent(form, k -> new HashMap<>()).put(record.getPkValue(), record);
            }
        });
    }

    /**
     * Sets the values of the source into the data entity; errors go to that row of the context
     * errors.
     */
    public void convertComplexProperty(Map<String, Object> sourceData, DynamicObject dataEntity, int row) {
        checkEntryId = !"false".equals(String.valueOf(sourceData.get("isCheckEntryId")));
        convert(sourceData, dataEntity, row);
        if (contextErrorInfo.containsKey(row)) {
            sourceData.put("_ERROR_DATA_", contextErrorInfo.get(row));
        }
    }

    @SuppressWarnings("unchecked")
    private void convert(Map<String, Object> source, DynamicObject entity, int row) {
        DynamicObjectType type = entity.getDataEntityType();
        DynamicProperty pk = type.getPrimaryKey();
        if (pk != null && !ObjectUtils.isEmpty(source.get(ID)) && ((PKFieldProp) pk).getValueComparator().compareValue(entity.getPkValue())) {
            entity.set(pk, source.get(ID));
        }
        Set<String> names = new LinkedHashSet<>(dataConvertOrder);
        names.retainAll(source.keySet());
        names.addAll(source.keySet());
        for (String name : names) {
            DynamicProperty p = type.getProperty(name);
            Object value = source.get(name);
            if (p == null || p == pk) {
                continue;
            }
            try {
                if (p instanceof BasedataProp) {
                    BasedataItem item = item(((BasedataProp) p).getBaseEntityId(), value);
                    DynamicObject record = item == null ? null : record(p, item, type, row);
                    if (item == null || record != null) {
                        p.setValue(entity, record);
                    }
                } else if (p instanceof MulBasedataProp) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) p.getValue(entity);
                    rows.clear();
                    for (BasedataItem item : items(((MulBasedataProp) p).getBaseEntityId(), value)) {
                        DynamicObject record = item == null ? null : record(p, item, type, row);
                        if (record != null) {
                            rows.addNew().set("fbasedataid", record);
                        }
                    }
                } else if (p instanceof DynamicCollectionProperty) {
                    if (value instanceof List) {
                        convertEntry((DynamicCollectionProperty) p, entity, (List<Map<String, Object>>) value, row);
                    }
                } else {
                    p.setValue(entity, value);
                }
            } catch (RuntimeException e) {
                error(row, String.format(ResManager.loadKDString("“%1$s”的值“%2$s”无效。", "OperateDataConverter_0", SYSTEM),
                        caption(p), value));
            }
        }
    }

    /**
     * The loaded record of the lookup key, or null with an error when it is unknown, disabled (while
     * the importable check is on) or an organization the user may not use.
     */
    private DynamicObject record(DynamicProperty p, BasedataItem item, DynamicObjectType type, int row) {
        Object id = basePKs.get(item);
        DynamicObject record = id == null ? null : baseObjs.getOrDefault(item.getEntityNumber(), Map.of()).get(id);
        if (record == null) {
            error(row, String.format(ResManager.loadKDString("“%1$s”：%2$s为“%3$s”的数据不存在。", "OperateDataConverter_1", SYSTEM),
                    caption(p), item.getProperty(), item.getValue()));
        } else if (checkImportable && record.containsProperty("enable") && "0".equals(record.getString("enable"))) {
            error(row, String.format(ResManager.loadKDString("“%1$s”：数据“%2$s”已禁用。", "OperateDataConverter_2", SYSTEM),
                    caption(p), item.getValue()));
            record = null;
        } else if (hasPermResult != null && !hasPermResult.hasAllDimObjPerm() && type instanceof MainEntityType
                && p.getName().equals(((MainEntityType) type).getMainOrg()) && !hasPermResult.getHasPermDimObjs().contains(id)) {
            error(row, String.format(ResManager.loadKDString("“%1$s”：没有组织“%2$s”的权限。", "OperateDataConverter_3", SYSTEM),
                    caption(p), item.getValue()));
            record = null;
        }
        return record;
    }

    private void convertEntry(DynamicCollectionProperty p, DynamicObject parent, List<Map<String, Object>> sourceRows, int row) {
        DynamicObjectCollection rows = (DynamicObjectCollection) p.getValue(parent);
        List<DynamicObject> result = new ArrayList<>();
        for (int i = 0; i < sourceRows.size(); i++) {
            Map<String, Object> source = sourceRows.get(i);
            Object id = source.get(ID);
            DynamicObject target = null;
            if (entyRowMatchStyle == EntyRowMatchStyle.Postion) {
                target = i < rows.size() ? rows.get(i) : null;
            } else if (!ObjectUtils.isEmpty(id)) {
                for (DynamicObject stored : rows) {
                    if (String.valueOf(stored.getPkValue()).equals(String.valueOf(id).trim())) {
                        target = stored;
                    }
                }
                if (target == null && modify && checkEntryId) {
                    error(row, String.format(ResManager.loadKDString("“%1$s”中没有id为%2$s的行。", "OperateDataConverter_4", SYSTEM),
                            caption(p), id));
                    continue;
                }
            }
            if (target == null) {
                target = new DynamicObject(rows.getDynamicObjectType());
            }
            convert(source, target, row);
            result.add(target);
        }
        rows.clear();
        rows.addAll(result);
    }

    private static Object caption(DynamicProperty p) {
        return p.getDisplayName() != null ? p.getDisplayName() : p.getName();
    }

    private void error(int row, String message) {
        contextErrorInfo.computeIfAbsent(row, k -> new ArrayList<>()).add(message);
    }
}
