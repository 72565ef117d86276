/*
 * Two checks used to decide on response masking: a system-wide switch, and whether any response
 * parameter carries a transformation tag.
 */
package kd.bos.openapi.action.util;

import java.util.List;

import kd.bos.openapi.base.model.ApiResponseModel;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.StringUtil;

/**
 * 返回数据的隐私转换开关
 */
public class PrivacyTransDataUtil {

    /**
     * @return 系统参数 privacy_trans_data 是否开启隐私数据转换
     */
    public static boolean isPrivacyTransData() {
        // Boolean.parseBoolean ignores case, and any value other than true reads as off. The text
        // false is passed as the fallback value.
        return Boolean.parseBoolean(OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("privacy_trans_data", "false"));
    }

    /**
     * @param responseList 响应参数
     * @return 是否有响应参数配置了转换标记
     */
    public static boolean isConfigTransDataTag(List<ApiResponseModel> responseList) {
        // A null list gives false.
        return responseList != null && responseList.stream().anyMatch(resp -> StringUtil.isNotEmpty(resp.getTransTag()));
    }
}
