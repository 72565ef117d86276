/*
 * Parameters for APIs that run one operation over every record matched by a filter. It adds only
 * the operation number to ApiParam with a map request body.
 */
package kd.bos.openapi.api.params;

import java.util.Map;

import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * 按过滤条件批量执行操作的API参数
 *
 * @param <P> 插件类型
 */
public class BaseFilterParam<P extends ApiPlugin> extends ApiParam<Map<String, Object>, P> {

    private String operationNumber;

    /**
     * @return 操作编码，$_COMMON_OP 表示取请求中的操作
     */
    public String getOperationNumber() {
        return operationNumber;
    }

    public void setOperationNumber(String operationNumber) {
        this.operationNumber = operationNumber;
    }
}
