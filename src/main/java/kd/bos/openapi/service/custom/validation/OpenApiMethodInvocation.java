/*
 * One call of a custom API method on its instance, as the validation interceptor sees it.
 * proceed() calls the method reflectively and leaves an exception of the method wrapped in
 * InvocationTargetException; SpringUtil unwraps a KDException (OpenApiException included) from it.
 */
package kd.bos.openapi.service.custom.validation;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInvocation;

public class OpenApiMethodInvocation implements MethodInvocation {

    private final Object target;
    private final Method method;
    private final Object[] arguments;

    public OpenApiMethodInvocation(Object target, Method method, Object[] arguments) {
        this.target = target;
        this.method = method;
        this.arguments = arguments;
    }

    @Override
    public Method getMethod() {
        return method;
    }

    @Override
    public Object[] getArguments() {
        return arguments;
    }

    @Override
    public Object proceed() throws Throwable {
        return method.invoke(target, arguments);
    }

    @Override
    public Object getThis() {
        return target;
    }

    @Override
    public AccessibleObject getStaticPart() {
        return method;
    }
}
