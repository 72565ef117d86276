/*
 * Stand-in for the platform's data model of a form (bill, basedata or other): a data entity of the
 * form's main entity type, new or loaded, with context variables. The form's plugins (the class
 * names its metadata lists) get the model's events through its ModelEventProxy; a form without
 * plugins has none. There are no value-change events here, so the init mode changes nothing.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModelListener;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel implements IBillModel {

    private final MainEntityType type;
    private final ModelEventProxy eventProxy;
    private final Map<String, Object> contextVariables = new HashMap<>();
    private DynamicObject dataEntity;

    public FormDataModel(MainEntityType type) {
        this.type = type;
        List<IDataModelListener> plugins = new ArrayList<>();
        for (String plugin : type.getPlugins()) {
            plugins.add((IDataModelListener) TypesContainer.createInstance(plugin));
        }
        this.eventProxy = plugins.isEmpty() ? null : new ModelEventProxy(plugins);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry argument is ignored in this stub, which always returns the whole entity
     * with its entries; in the platform's model the argument chooses whether entry data is
     * included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    @Override
    public void removeContextVariable(String key) {
        contextVariables.remove(key);
    }

    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    /**
     * This stub only makes a new instance of the main entity type and tells no plugin, while the
     * platform's model raises the createNewData and afterCreateNewData events to its
     * IDataModelListener plugins.
     */
    @Override
    public void createNewData() {
        dataEntity = (DynamicObject) type.createInstance();
    }

    @Override
    public void createNewData(Object dataEntity, Supplier<OperationResult> initializer) {
        this.dataEntity = (DynamicObject) dataEntity;
        check(initializer.get());
    }

    @Override
    public void load(Object pkId, Supplier<OperationResult> afterLoad) {
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(pkId, type.getName());
        if (loaded == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据%s不存在或已被删除。", "FormDataModel_0",
                    "bos-form-mvc"), pkId));
        }
        dataEntity = loaded;
        check(afterLoad.get());
    }

    private static void check(OperationResult result) {
        if (result != null && !result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public void clearNoDataRow() {
        clearNoDataRow(dataEntity);
    }

    /**
     * A row holds no data when each of its fields (not the id and seq) is empty or has its default
     * and it has no sub-entry or multi-basedata rows.
     */
    private static boolean clearNoDataRow(DynamicObject row) {
        boolean empty = true;
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object value = p.getValue(row);
            if (p instanceof EntryProp) {
                for (Iterator<DynamicObject> it = ((DynamicObjectCollection) value).iterator(); it.hasNext();) {
                    if (clearNoDataRow(it.next())) {
                        it.remove();
                    }
                }
            }
            if (p instanceof DynamicCollectionProperty) {
                empty &= ((DynamicObjectCollection) value).isEmpty();
            } else if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                empty &= ObjectUtils.isEmpty(value) || Objects.equals(value, ((DynamicProperty) p).getDefValue())
                        || value instanceof Number && ((Number) value).doubleValue() == 0;
            }
        }
        return empty;
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.isInstance(eventProxy) ? serviceClass.cast(eventProxy) : null;
    }

    void release() {
        dataEntity = null;
        contextVariables.clear();
    }
}
