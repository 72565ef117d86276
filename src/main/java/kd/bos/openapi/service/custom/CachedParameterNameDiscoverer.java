/*
 * Resolves method parameter names through Spring's default discoverer and memoizes them in a
 * separate bounded cache for each account, taken from the current request context. Repeated
 * lookups of the same method in the same account skip the delegate, and constructors are rejected.
 */
package kd.bos.openapi.service.custom;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.cache.LRUCache;
import kd.bos.context.RequestContext;

import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;

public class CachedParameterNameDiscoverer implements ParameterNameDiscoverer {
    
    /**
     * Shared instance; the private constructor keeps it the only one, and classes in this package
     * use it directly.
     */
    static final CachedParameterNameDiscoverer INSTANCE = new CachedParameterNameDiscoverer();
    
    private final ParameterNameDiscoverer delegate = new DefaultParameterNameDiscoverer();
    
    /**
     * Keyed by account id; inner caches are created on first use and never removed, so this map
     * grows with the number of accounts seen.
     */
    private final Map<String, LRUCache<Method, String[]>> accountIdMethodCache = new ConcurrentHashMap<>(32);
    
    private CachedParameterNameDiscoverer() {
        
    }
    
    @Override
    public String[] getParameterNames(Method method) {
        LRUCache<Method, String[]> methodCache = this.getMethodLRUCache();
        String[] paramNames = methodCache.get(method);
        if (paramNames != null) {
            return paramNames;
        }
        paramNames = this.delegate.getParameterNames(method);
        // A null from the delegate is stored as an empty array, so a later call is answered from
        // the cache instead of asking the delegate again, and callers never receive null.
        if (paramNames == null) {
            paramNames = new String[0];
        }
        methodCache.put(method, paramNames);
        return paramNames;
    }
    
    private LRUCache<Method, String[]> getMethodLRUCache() {
        // 每个商户单独一个LRU 容量500
        return accountIdMethodCache.computeIfAbsent(RequestContext.get().getAccountId(), new Function<String, LRUCache<Method, String[]>>() {
            @Override
            public LRUCache<Method, String[]> apply(String s) {
                return new LRUCache(500);
            }
        });
    }
    
    /**
     * Always throws; only Method lookups are supported and cached.
     */
    public String[] getParameterNames(Constructor<?> constructor) {
        throw new UnsupportedOperationException("getParameterNames constructor");
    }
    
}
