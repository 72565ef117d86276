/*
 * Immutable outcome of a mapping. Each factory sets one side and leaves the other null, so callers
 * check isSuccess before choosing getData or getError.
 */
package kd.bos.openapi.action.util;

/**
 * 数据映射的结果：成功时的数据或失败时的错误
 *
 * @param <D> 数据类型
 * @param <E> 错误类型
 */
public class DataMappingResult<D, E> {

    private final boolean success;
    private final D data;
    private final E error;

    /**
     * Private, so instances come only from success and fail, which keeps the success flag
     * consistent with the side that is set.
     */
    private DataMappingResult(boolean success, D data, E error) {
        this.success = success;
        this.data = data;
        this.error = error;
    }

    public static <D, E> DataMappingResult<D, E> success(D data) {
        return new DataMappingResult<>(true, data, null);
    }

    public static <D, E> DataMappingResult<D, E> fail(E error) {
        return new DataMappingResult<>(false, null, error);
    }

    public boolean isSuccess() {
        return success;
    }

    public D getData() {
        return data;
    }

    public E getError() {
        return error;
    }
}
