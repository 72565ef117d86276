/*
 * Stand-in for the platform's reflection helpers, over Spring's.
 */
package kd.bos.orm.util;

import java.lang.reflect.Method;

public class ReflectionUtils {

    /**
     * The methods declared on the class first, then those of each superclass in turn.
     */
    public static Method[] getAllDeclaredMethods(Class<?> cls) {
        return org.springframework.util.ReflectionUtils.getAllDeclaredMethods(cls);
    }

    /**
     * Calls the method; an exception it throws is rethrown as is when unchecked, else wrapped.
     */
    public static Object invokeMethod(Method method, Object target, Object... args) {
        return org.springframework.util.ReflectionUtils.invokeMethod(method, target, args);
    }
}
