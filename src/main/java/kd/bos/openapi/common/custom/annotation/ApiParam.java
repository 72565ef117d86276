/*
 * Describes a parameter of a custom API method or a field of an @ApiModel: value is its
 * description, example a sample (JSON or plain text), position its order, isPathVariable whether
 * it is taken from the path, contents the descriptions of the fields of the models it holds.
 */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface ApiParam {

    String value() default "";

    boolean required() default false;

    int position() default 0;

    boolean isPathVariable() default false;

    String example() default "";

    ApiContents[] contents() default {};
}
