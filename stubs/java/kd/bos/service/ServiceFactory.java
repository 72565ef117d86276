/*
 * Stand-in for the platform's service factory: the implementation of a service interface is the
 * one named in META-INF/services/<interface> on the classpath (java.util.ServiceLoader), created
 * once. A service is also found by its name, the simple name of its interface.
 */
package kd.bos.service;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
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

    /**
     * The service whose interface has that simple name, among those registered in a
     * META-INF/services folder.
     */
    public static Object getService(String serviceName) {
        try {
            for (URL folder : Collections.list(ServiceFactory.class.getClassLoader().getResources("META-INF/services"))) {
                String[] names = "file".equals(folder.getProtocol()) ? new File(folder.toURI()).list() : null;
                for (String name : names == null ? new String[0] : names) {
                    if (name.endsWith("." + serviceName)) {
                        return getService(Class.forName(name));
                    }
                }
            }
        } catch (java.io.IOException | URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No service registered with the name " + serviceName);
    }
}
