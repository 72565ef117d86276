/*
 * Stand-in for the platform's web API saving bills of a form: the request holds one bill map
 * under "data", or a list of them under "datas". A bill whose "id" is stored is changed, any other
 * is new; the form's OperateDataConverter writes the map into it (basedata by id or number,
 * entries as lists of rows, a row matched by its id). Bills with conversion errors are not saved,
 * the others are saved by the operation; the result is that of ExecuteOperation.
 */
package kd.bos.entity.operate.webapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.operate.webapi.OperateDataConverter;
import kd.bos.mvc.form.FormController;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Save extends ExecuteOperation {

    private IFormView view;

    public Save(String operationKey) {
        super(operationKey);
    }

    @SuppressWarnings("unchecked")
    @Override
    public ApiResult execute() {
        Object bill = data.get("data");
        return save(data.containsKey("datas") ? (List<Map<String, Object>>) data.get("datas")
                : bill instanceof Map ? Collections.singletonList((Map<String, Object>) bill) : Collections.emptyList());
    }

    protected ApiResult save(List<Map<String, Object>> sources) {
        if (view == null) {
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(Map.of("formId", formId));
            view = parameter.createViewForWebApi();
            view.initialize(parameter);
        }
        IDataModel model = view.getModel();
        List<DynamicObject> bills = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        OperateDataConverter converter = new OperateDataConverter(model, null, null);
        for (Map<String, Object> source : sources) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(source.get("id"), formId);
            if (stored != null) {
                model.createNewData(stored, () -> null);
            } else {
                model.createNewData();
            }
            converter.beginNewBill(3);
            converter.setModify(stored != null);
            DynamicObject bill = model.getDataEntity();
            converter.filterBasedatas(source, bill, 0);
            converter.cacheBasedataPKIds();
            converter.convertComplexProperty(source, bill, 0);
            if (converter.getContextErrorInfo().isEmpty()) {
                bills.add(bill);
            } else {
                errors.addAll(converter.getContextErrorInfo().get(0));
            }
        }
        OperationResult result = bills.isEmpty() ? new OperationResult()
                : OperationServiceHelper.executeOperate(operationKey, formId, bills.toArray(new DynamicObject[0]), OperateOption.create());
        return result(result, errors);
    }

    /**
     * Releases the page of the view the bills were made in.
     */
    public void releasePageCache() {
        if (view != null) {
            view.getService(FormController.class).release(null);
        }
    }
}
