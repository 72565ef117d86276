/*
 * Calls a service method by name. It looks up the service object, takes the first public method
 * with the given name and argument count, and invokes it reflectively. Failures are turned into
 * runtime exceptions.
 */
package kd.bos.openapi.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;
import kd.bos.service.ServiceFactory;

/**
 * 按名称调用应用的微服务
 */
public class DispatchApiServiceHelper {

    /**
     * @param appId       服务所属应用（本进程内的服务不按应用区分）
     * @param serviceName 服务名，即服务接口的类名（不含包名）
     * @param methodName  方法名
     * @param args        参数
     * @return 方法的返回值
     */
    public static Object invokeService(String appId, String serviceName, String methodName, Object... args) {
        Object service = ServiceFactory.getService(serviceName);
        // Argument types are not compared, so when overloads share the same arity, whichever
        // getMethods() lists first is invoked.
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    // A RuntimeException thrown by the method is rethrown as is; a checked
                    // exception or an Error becomes a KDException carrying its toString() text.
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDException(e.getCause().toString());
                } catch (IllegalAccessException e) {
                    throw new KDException(e.toString());
                }
            }
        }
        // No method matched both name and arity; for serviceName "S", methodName "m" and two
        // arguments the message is "S.m with 2 arguments".
        throw new KDException(String.format("%s.%s with %s arguments", serviceName, methodName, args.length));
    }
}
