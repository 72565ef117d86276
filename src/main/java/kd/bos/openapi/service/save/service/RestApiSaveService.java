package kd.bos.openapi.service.save.service;

import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.result.v3.OpenApiV3SaveResult;

/**
 * <p>
 * Description: OpenApi开放服务接口的SaveService，根据绑定的表单、动作以及数据包配置生成API接口调用后的写入数据方法
 *
 */
public interface RestApiSaveService {

    /**
     * 服务入口
     *
     * @param apiIdOrNumber 开放服务ID或标识
     * @param action        开放服务api动作
     * @param data          数据包
     * @param optionsMap    用户自定义参数
     * @param isInOrder     请求参数有顺序
     * @return 操作结果
     */
    OperationResult execute(String apiIdOrNumber, String action, List<Map<String, Object>> data, Map<String, String> optionsMap,
                            boolean isInOrder);

    /**
     * 服务入口
     *
     * @param apiIdOrNumber 开放服务ID或标识
     * @param action        开放服务api动作
     * @param data          数据包
     * @param optionsMap    用户自定义参数
     * @param isInOrder     请求参数有顺序
     * @return 保存结果
     */
    OpenApiV3SaveResult execute2(String apiIdOrNumber, String action, List<Map<String, Object>> data, Map<String, String> optionsMap,
                                 boolean isInOrder);



}
