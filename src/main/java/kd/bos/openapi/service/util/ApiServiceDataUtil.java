/*
 * Enforces a per-tenant cap on how many records a single API call may process, read from tenant
 * configuration; an empty setting means no cap.
 */
package kd.bos.openapi.service.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.common.util.StringUtil;

public class ApiServiceDataUtil {
    /**
     * 检查单据数量是否超出配置的上限
     * @param size 单据数量
     */
    public static void checkBillCount(int size) {
        String maxBillCount = McConfigUtil.getPropertyByCurrTenant("OpenApi.MaxBillCountControl", "");
        if (!StringUtil.isEmpty(maxBillCount)) {
            // The setting is parsed as a long and compared strictly: with "500", a size of 500
            // passes and 501 throws Data_Invalid.
            long maxSize = DataUtil.l(maxBillCount);
            if (size > maxSize) {
                throw new OpenApiException(
                        ApiErrorCode.Data_Invalid,
                        String.format(ResManager.loadKDString("超出允许操作的单据数量，最大为%1$s条，当前条数为%2$s。",
                                        "ApiServiceDataUtil_0",
                                        "bos-open-service"),
                                maxBillCount, size));
            }
        }
    }
}
