/*
 * Loads the classes that custom APIs and API plugins name, and keeps one instance of each. Both
 * caches live as long as the program and may be used from any thread. The instance is made by the
 * class's no-arg constructor and is of that class itself, not a proxy or subclass, since callers
 * look up its declared methods.
 */
package kd.bos.openapi.base.custom.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;

public class CustomApiCacheUtil {

    private static final Map<String, Class<?>> CLASS_CACHE = new ConcurrentHashMap<>();

    private static final Map<Class<?>, Object> INSTANCE_CACHE = new ConcurrentHashMap<>();

    /**
     * 按类名加载类并缓存
     *
     * @param className 全类名
     * @return 类
     * @throws OpenApiException 类不存在
     */
    public static Class<?> getOrRegister(String className) {
        Class<?> cls = CLASS_CACHE.get(className);
        if (cls != null) {
            return cls;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            cls = Class.forName(className, true, loader != null ? loader : CustomApiCacheUtil.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("类 %s 不存在。", "CustomApiCacheUtil_0", ResSystemType.SERVICE.getType()),
                    className);
        }
        CLASS_CACHE.putIfAbsent(className, cls);
        return cls;
    }

    /**
     * 按类名取类的单例，首次使用时加载类并创建实例
     */
    public static Object getOrRegisterSingletonInstance(String className) {
        return getOrRegisterSingletonInstance(getOrRegister(className));
    }

    /**
     * 取类的单例，首次使用时以无参构造方法创建；并发创建时只保留先放入的实例
     *
     * @throws OpenApiException 无法创建实例
     */
    public static Object getOrRegisterSingletonInstance(Class<?> cls) {
        Object instance = INSTANCE_CACHE.get(cls);
        if (instance != null) {
            return instance;
        }
        try {
            instance = cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new OpenApiException(e, ApiErrorCode.PLUGIN_ERROR,
                    ResManager.loadKDString("类 %s 无法创建实例。", "CustomApiCacheUtil_1", ResSystemType.SERVICE.getType()),
                    cls.getName());
        }
        Object previous = INSTANCE_CACHE.putIfAbsent(cls, instance);
        return previous != null ? previous : instance;
    }
}
