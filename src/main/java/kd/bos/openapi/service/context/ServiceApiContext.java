/*
 * Keeps the API call running on the current thread in a ThreadLocal. set() binds a context holding
 * the request and response, the static getters read that binding back, and close() removes it.
 * getRequest and getResponse return null when nothing is bound, and getResponse(data) then builds
 * a new response instead of filling a bound one. The binding stays on the thread until close(), so
 * each set() must be followed by close(), or a later call that reuses the thread sees this one's
 * request, response and extra data.
 */
package kd.bos.openapi.service.context;

import java.util.HashMap;
import java.util.Map;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.OpenApiResponse;

/**
 * 当前线程上正在执行的API调用：请求、响应与埋点扩展数据
 *
 * @param <Q> 请求数据类型
 * @param <S> 返回数据类型
 */
public class ServiceApiContext<Q, S> {

    private static final ThreadLocal<ServiceApiContext<?, ?>> CURRENT = new ThreadLocal<>();

    private final OpenApiRequest<Q> request;
    private final OpenApiResponse<S> response;
    /**
     * Created lazily by putExtData, so getExtData returns null until the first put.
     */
    private Map<String, Object> extData;

    public ServiceApiContext(OpenApiRequest<Q> request, OpenApiResponse<S> response) {
        this.request = request;
        this.response = response;
    }

    @SuppressWarnings("unchecked")
    public static <A, B> ServiceApiContext<A, B> getContext() {
        // Unchecked cast: the type arguments are whatever the caller asks for, so a mismatch shows
        // up only as a ClassCastException where a value is used.
        return (ServiceApiContext<A, B>) CURRENT.get();
    }

    public static void set(ServiceApiContext<?, ?> context) {
        CURRENT.set(context);
    }

    public static void close() {
        CURRENT.remove();
    }

    /**
     * @return 当前调用的请求，没有调用时为null
     */
    public static <T> OpenApiRequest<T> getRequest() {
        ServiceApiContext<T, ?> context = getContext();
        return context == null ? null : context.request;
    }

    /**
     * @return 当前调用的响应，可设置响应头与HTTP状态
     */
    public static <T> OpenApiResponse<T> getResponse() {
        ServiceApiContext<?, T> context = getContext();
        return context == null ? null : context.response;
    }

    /**
     * 把返回数据放入当前调用的响应，保留已设置的响应头与HTTP状态
     * @param data 返回数据
     * @return 响应
     */
    public static <T> OpenApiResponse<T> getResponse(T data) {
        OpenApiResponse<T> response = getResponse();
        if (response == null) {
            // Nothing is bound: the new response is not stored on the thread, so a later
            // getResponse() still returns null.
            return new OpenApiResponse<>(data, null);
        }
        response.setData(data);
        return response;
    }

    public Map<String, Object> getExtData() {
        return extData;
    }

    public void putExtData(String key, Object value) {
        if (extData == null) {
            // A plain HashMap: a duplicate key replaces the earlier value, and null keys and
            // values are accepted.
            extData = new HashMap<>();
        }
        extData.put(key, value);
    }
}
