/*
 * Publishes a controller method as a custom API called by GET: value is its path, desc its name, and
 * methodParamNames, when given, the names of its parameters in order.
 */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiGetMapping {

    String value();

    String desc() default "";

    String[] methodParamNames() default {};
}
