/*
 * Stand-in for the platform's multi-language text field: its value is a LocaleString; setting a
 * plain text sets the current language's value, a map (or LocaleString) is copied.
 */
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends TextProp {

    @Override
    public void setValue(Object dataEntity, Object value) {
        LocaleString text;
        if (value == null) {
            text = null;
        } else if (value instanceof Map) {
            text = new LocaleString();
            ((Map<?, ?>) value).forEach((k, v) -> text.setItem(String.valueOf(k), v == null ? null : v.toString()));
        } else {
            Object old = getValue(dataEntity);
            text = old instanceof LocaleString ? (LocaleString) old : new LocaleString();
            text.setLocaleValue(value.toString());
        }
        ((DynamicObject) dataEntity).getDataStorage().put(getName(), text);
    }

    @Override
    protected Object convert(Object value) {
        return value == null || value instanceof LocaleString ? value : new LocaleString(value.toString());
    }
}
