/*
 * Describes the data of a custom API's reply; it is put on the type argument of the returned
 * CustomApiResult, e.g. CustomApiResult<@ApiResponseBody("...") Model>.
 */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE_USE)
public @interface ApiResponseBody {

    String value() default "";

    String example() default "";

    ApiContents[] contents() default {};
}
