/*
 * Builds the response parameter list for a query API from the cached API model, which is found by
 * the called API's URL. When the request asks for it, an id parameter is added at the top level.
 * The caller gets a list it can use without touching the cached model's list.
 */
package kd.bos.openapi.action.api.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.api.params.ApiQueyParam;
import kd.bos.openapi.base.dataservice.OpenApiDataUtil;
import kd.bos.openapi.base.model.ApiResponseModel;

/**
 * 查询类API的响应参数
 */
public class ApiQuery {

    private static final String QUERY_ID_HEADER = "X-OpenApi-QueryId";
    private static final String ID = "id";

    /**
     * 请求头 X-OpenApi-QueryId 为 true 时查询结果含主键：响应参数中没有 id 时加上
     * @param param 查询参数
     * @return API的响应参数（新列表）
     */
    public static List<ApiResponseModel> checkIsQueryId(ApiQueyParam param) {
        // The cached list is copied into a new ArrayList, so inserting id does not change the list
        // held by the cached model.
        List<ApiResponseModel> responseList = new ArrayList<>(
                OpenApiDataUtil.getApiModelFromCache(param.getRequest().getServiceApiData().getUrl()).getResponseList());
        Map<String, String> headers = param.getRequest().getRequestHeaders();
        // The header must be exactly the lowercase text true. A null header map, a missing header
        // or any other value returns the copied list unchanged. Only a top-level parameter (pid 0)
        // with property id counts as already present.
        if (headers != null && "true".equals(headers.get(QUERY_ID_HEADER))
                && responseList.stream().noneMatch(resp -> resp.getPid() == 0 && ID.equals(resp.getPropName()))) {
            ApiResponseModel id = new ApiResponseModel();
            // 不与其他响应参数的上级id相同
            id.setId(-1L);
            id.setParamName(ID);
            id.setPropName(ID);
            id.setParamType("Long");
            // Index 0 puts id ahead of all configured response parameters.
            responseList.add(0, id);
        }
        return responseList;
    }
}
