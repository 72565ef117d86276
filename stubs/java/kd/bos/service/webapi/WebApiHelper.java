/*
 * Stand-in for the platform's web API helpers.
 */
package kd.bos.service.webapi;

import kd.bos.entity.api.ApiResult;

public class WebApiHelper {

    /**
     * Gives a result without an error code its code by its status: "success", or "error" when it
     * failed.
     */
    public static ApiResult convertStatusApiResult(ApiResult result) {
        if (result.getErrorCode() == null) {
            result.setErrorCode(result.isSuccess() ? "success" : "error");
        }
        return result;
    }
}
