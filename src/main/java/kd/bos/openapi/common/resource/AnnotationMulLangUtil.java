/*
 * Turns the texts written in annotations into multi-language texts: the text is the value of the
 * current language.
 */
package kd.bos.openapi.common.resource;

import kd.bos.dataentity.entity.LocaleString;

public class AnnotationMulLangUtil {

    public static LocaleString getLocaleString(String text) {
        return new LocaleString(text);
    }
}
