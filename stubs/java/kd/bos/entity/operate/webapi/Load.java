/*
 * Stand-in for the platform's web API loading one bill of a form by the request's "id": the
 * result's data is the bill's map.
 */
package kd.bos.entity.operate.webapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class Load extends AbstractOperateWebApi {

    @Override
    public ApiResult execute() {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(data.get("id"), formId);
        if (bill == null) {
            return notFound(data.get("id"));
        }
        ApiResult result = new ApiResult();
        result.setData(toMap(bill));
        return result;
    }
}
