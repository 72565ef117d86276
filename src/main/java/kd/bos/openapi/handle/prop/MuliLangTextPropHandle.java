/*
 * Writes the current-language text when the stored value is a LocaleString and any other value
 * unchanged; filling from flat query rows keeps the base class behavior.
 */
package kd.bos.openapi.handle.prop;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.openapi.handle.AbstractPropertyHandle;

/**
 * 多语言文本属性值处理：返回当前语言的文本
 *
 * @see MuliLangTextProp
 */
public class MuliLangTextPropHandle extends AbstractPropertyHandle<MuliLangTextProp> {

    public MuliLangTextPropHandle(MuliLangTextProp prop) {
        super(prop);
    }

    @Override
    public void copyValue(DynamicObject source, Map<String, Object> target) {
        Object value = source.get(propName);
        target.put(propName, value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value);
    }
}
