/*
 * Descriptions of the fields of one model class (implementation; Void for any class).
 */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface ApiContents {

    Class<?> implementation() default Void.class;

    ApiContent[] value();
}
