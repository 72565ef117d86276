/*
 * Fires the model's initImportData plugin event over the raw source rows and turns the per-row
 * cancel messages from the event args into errors. The event is not fired when the model has no
 * ModelEventProxy or is_importinit resolves to false. The first returns an OperationResult holding
 * one error per cancelled row. The second fills a result map, keyed by each row's "id", with item
 * results, even when the event is not fired, and marks cancelled rows as failed.
 */
package kd.bos.openapi.service.save.service.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.result.v3.OpenApiV3SaveItemResult;

public class ImportDataEventUtil {

    /**
     * Returns null both when the event is not fired and when no row was cancelled, so only a
     * non-null result means the operation must stop.
     */
    public static OperationResult initImportDataEvent(List<Map<String, Object>> sourceDatas,
                                                      IDataModel model, Map<String, Object> options, List<String> dataConvertOrder) {
        OperationResult result = new OperationResult();
        List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();
        //执行事件：initImportData
        ModelEventProxy eventProxy = model.getService(ModelEventProxy.class);
        if (eventProxy == null || !OptionsUtil.isImportInit(options)) {
            return null;
        }
        InitImportDataEventArgs initImportDataEventArgs = new InitImportDataEventArgs(model, sourceDatas, options, dataConvertOrder);
        eventProxy.fireInitImportData(initImportDataEventArgs);//执行操作数据源
        for (int i = 0; i < sourceDatas.size(); i++) {
            //插件返回的错误信息，要中断操作
            Collection<List<String>> messages = initImportDataEventArgs.getCancelMessage(i).values();
            if (!messages.isEmpty()) {
                OperateErrorInfo operateInfo = new OperateErrorInfo();
                // The title uses the 1-based group number, so row index 0 is reported as group 1,
                // and the message is the collection's toString, e.g. [[a, b]].
                operateInfo.setTitle(String.format(ResManager.loadKDString("第%1$s组数据：", "RestApiSave_0", "bos-open-service"), i + 1));
                operateInfo.setMessage(messages.toString());
                allErrorInfo.add(operateInfo);
                result.setSuccess(false);
            }
        }
        return result.isSuccess() ? null : result;
    }

    public static void initImportDataEvent(List<Map<String, Object>> sourceDatas, IDataModel model,
                                           Map<Object, OpenApiV3SaveItemResult> resultMap, Map<String, Object> options, List<String> dataConvertOrder) {
        ModelEventProxy eventProxy = model.getService(ModelEventProxy.class);
        InitImportDataEventArgs initImportDataEventArgs = new InitImportDataEventArgs(model, sourceDatas, options, dataConvertOrder);
        if (eventProxy != null && OptionsUtil.isImportInit(options)) {
            eventProxy.fireInitImportData(initImportDataEventArgs);//执行操作数据源
        }
        for (int i = 0; i < sourceDatas.size(); i++) {
            // An item result is built for every row, but only rows with a non-null "id" enter
            // resultMap. A cancelled row without an id is lost, and a repeated id replaces the
            // earlier row's item.
            OpenApiV3SaveItemResult itemResult = new OpenApiV3SaveItemResult();
            itemResult.setIndex(i);
            Map<String, Object> map = sourceDatas.get(i);
            Object id = map.get("id");
            if (id != null) {
                itemResult.setId(id);
                resultMap.put(id, itemResult);
            }
            //插件返回的错误信息，标记该条数据失败
            Collection<List<String>> messages = initImportDataEventArgs.getCancelMessage(i).values();
            if (!messages.isEmpty()) {
                // All message lists are flattened and joined with "; ", e.g. lists [a] and [b, c]
                // give "a; b; c".
                List<String> mergedList = new ArrayList<>(messages.size());
                for (List<String> m : messages) {
                    mergedList.addAll(m);
                }
                itemResult.setSuccess(false);
                itemResult.setErrorMessage(String.join("; ", mergedList));
            }
        }
    }


}
