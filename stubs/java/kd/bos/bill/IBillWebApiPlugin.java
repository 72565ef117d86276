/*
 * Stand-in for the platform's custom web API service of a bill: it answers the parameters of a
 * call. The services are listed in META-INF/services/kd.bos.bill.IBillWebApiPlugin (see
 * CustomWebApiService).
 */
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {

    ApiResult doCustomService(Map<String, Object> params);
}
