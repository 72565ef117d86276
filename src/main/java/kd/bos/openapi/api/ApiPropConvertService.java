package kd.bos.openapi.api;

/**
 * 保存时字段值的转换服务，按属性类型配置的转换器执行
 */
public interface ApiPropConvertService {

    /**
     * @param propClass      属性类型的类名
     * @param value          字段值
     * @param formId         单据的表单
     * @param converterClass 转换器类名（SavePropConverter的子类）
     * @return 转换后的值
     */
    Object ConvertValue(String propClass, Object value, String formId, String converterClass);
}
