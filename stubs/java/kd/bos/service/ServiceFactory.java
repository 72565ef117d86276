/*
 * Stand-in for the platform's service factory: the implementation of a service interface is the
 * one named in META-INF/services/<interface> on the classpath (java.util.ServiceLoader), created
 * once.
 */
package kd.bos.service;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        return (T) SERVICES.computeIfAbsent(serviceClass,
                cls -> ServiceLoader.load(cls).findFirst().orElseThrow(
                        () -> new IllegalStateException("No service registered for " + cls.getName())));
    }
}
