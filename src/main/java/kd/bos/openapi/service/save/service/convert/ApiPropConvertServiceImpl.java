/*
 * Implements ApiPropConvertService by passing the property class, value, form id and converter
 * class to FormatConverter and returning its result.
 */
package kd.bos.openapi.service.save.service.convert;

import kd.bos.openapi.api.ApiPropConvertService;

/**
 * 按配置的转换器类转换字段值
 */
public class ApiPropConvertServiceImpl implements ApiPropConvertService {

    @Override
    public Object ConvertValue(String propClass, Object value, String formId, String converterClass) {
        // A new FormatConverter per call, so no instance state carries over from one conversion to
        // the next.
        return new FormatConverter().getConvertResult(propClass, value, formId, converterClass);
    }
}
