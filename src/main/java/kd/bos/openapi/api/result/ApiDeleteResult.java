package kd.bos.openapi.api.result;

/**
 * 删除API的结果
 */
public class ApiDeleteResult extends BaseFilterResult {
}
