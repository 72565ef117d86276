/*
 * Validates a custom API call: the arguments against the javax.validation constraints of the
 * method's parameters (such as @Valid @NotNull) before the method runs, then its return value. A
 * violation throws ConstraintViolationException with the violations.
 */
package kd.bos.openapi.service.custom.validation;

import javax.validation.Validator;

import org.springframework.validation.beanvalidation.MethodValidationInterceptor;

public class OpenApiMethodValidationInterceptor extends MethodValidationInterceptor {

    public OpenApiMethodValidationInterceptor(Validator validator) {
        super(validator);
    }
}
