/*
 * Stand-in for the platform's data model of a form view: the data entity being edited, its
 * context variables and its services (the ModelEventProxy of the form's plugins).
 */
package kd.bos.entity.datamodel;

import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;

public interface IDataModel {

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    /**
     * The data entity; its entries are always held here, so the flag changes nothing.
     */
    DynamicObject getDataEntity(boolean includeEntry);

    void putContextVariable(String key, Object value);

    void removeContextVariable(String key);

    /**
     * Marks the start of an initialization: values set until endInit are data, not user edits.
     */
    void beginInit();

    void endInit();

    /**
     * A new data entity with the defaults of the form.
     */
    void createNewData();

    /**
     * The given data entity becomes the model's, then the initializer runs; a failed result throws
     * a KDBizException with its message.
     */
    void createNewData(Object dataEntity, Supplier<OperationResult> initializer);

    Object getValue(String name);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    /**
     * Removes the entry rows that hold no data.
     */
    void clearNoDataRow();

    /**
     * The service of that class the model offers, or null.
     */
    <T> T getService(Class<T> serviceClass);
}
