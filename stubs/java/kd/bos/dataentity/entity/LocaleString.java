/*
 * Stand-in for the platform's multi-language text: one value per locale name (zh_CN, en_US, ...);
 * the value of the current request's language, falling back to the first one set.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;

import kd.bos.lang.Lang;

public class LocaleString extends LinkedHashMap<String, String> implements Serializable {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() {
        String value = get(Lang.get().name());
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    public void setLocaleValue(String value) {
        put(Lang.get().name(), value);
    }

    public String getItem(String locale) {
        return get(locale);
    }

    public void setItem(String locale, String value) {
        put(locale, value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
