package kd.bos.openapi.api;

import java.util.Map;

import kd.bos.openapi.api.params.ApiCustomParam;

/**
 * 自定义API服务，以及自定义API与插件类的宿主调用
 */
public interface CustomApiService extends ApiService<ApiCustomParam, Object> {

    /**
     * 获取已注册类的单例
     * @param className 类名
     * @return 实例
     */
    Object getInstance(String className);

    /**
     * 获取API插件的单例，类须实现API插件接口
     * @param className 类名
     * @return 插件实例
     */
    Object getPluginInstance(String className);

    /**
     * 加载已注册的类
     * @param className 类名
     * @return 类
     */
    Class<?> getClass(String className);

    /**
     * 按方法名与参数个数调用插件方法
     */
    Object invokePlugin(String className, String methodName, Object... params);

    /**
     * 按方法名与参数个数调用插件方法，插件来源类型4为脚本插件
     */
    Object invokePlugin(String className, String methodName, Integer pluginOriginType, Object... params);

    /**
     * 类实现了哪些插件接口
     * @param operation API操作类型
     * @param className 类名
     * @return 插件接口与是否实现
     */
    Map<Class<?>, Boolean> getApiPluginResult(String operation, String className);

    /**
     * 类实现了哪些插件接口，插件来源类型4为脚本插件
     */
    Map<Class<?>, Boolean> getApiPluginResult(String operation, String className, Integer pluginType);
}
