/*
 * Base class for OpenAPI services that runs each call inside its own ServiceApiContext.
 * executeService is final and passes through execute2 to execute. execute saves the caller's
 * context, installs a new context built from the request, calls doExecute, and copies the instance
 * id and any context ext data into the result. Afterwards it always closes the new context and
 * puts the previous one back. getPlugin resolves the configured plugin names to instances, either
 * script proxies or cached singletons, in their configured order.
 */
package kd.bos.openapi.service;

import com.alibaba.fastjson.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.ApiService;
import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.api.params.ApiParam;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.base.custom.cache.CustomApiCacheUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.script.ProjectInitializerManager;
import kd.sdk.kingscript.host.ScriptProxyFactory;

/**
 * OpenApi service abstract implements
 *
 *  @see ApiService
 */
public abstract class AbstractApiService<P extends ApiParam<?, ? extends ApiPlugin>, R> implements ApiService<P, R> {

    private static final Log LOG = LogFactory.getLog(AbstractApiService.class);
    /**
     * 委托给execute2执行
     * @param param API 实际调用出入参数
     * @return API 返回结果集均封装为ApiServiceData
     */
    @Override
    public final ApiServiceData<R> executeService(P param) {
        // Subclasses cannot override this method, so they change behaviour by overriding execute2
        // or execute.
        return execute2(param);
    }


    /**
     * An overridable hook between executeService and execute. By default it adds nothing.
     */
    public ApiServiceData<R> execute2(P param){
        return this.execute(param);
    }
    /**
     * 在新的服务上下文中执行API，结束后恢复原上下文
     * @param param API 实际调用出入参数
     * @return  API 返回结果集均封装为ApiServiceData
     */
    public ApiServiceData<R> execute(P param){
        // The per-call log line is written only when the configuration asks for detailed logs.
        if(McConfigUtil.needWriteLogDetail()) {
            LOG.info("API_SERVICE:InstanceId:{}, TraceId:{}, API:{}", Instance.getInstanceId(), RequestContext.get().getTraceId(), param.getRequest().getServiceApiData().getUrl());
        }
        // Saved so that a nested API call can restore the outer call's context when it finishes.
        ServiceApiContext<?, ?> preServiceApiContext = ServiceApiContext.getContext();

        // Each call gets a fresh context that holds the incoming request and an empty response.
        ServiceApiContext<?, Map<String, Object>> serviceApiContext = new ServiceApiContext(param.getRequest(), new OpenApiResponse());
        ServiceApiContext.set(serviceApiContext);
        try {
            ApiServiceData<R> result = this.doExecute(param);
            result.setPluginInstanceId(Instance.getInstanceId());
            // Ext data is read from whatever context is current after doExecute, and only if it is
            // present, so anything attached during execution reaches the result.
            ServiceApiContext<?, ?> currentContext = ServiceApiContext.getContext();
            if(currentContext != null && currentContext.getExtData() != null){
                result.setExtData(currentContext.getExtData());
            }
            return result;
        } catch (JSONException ex) {
            // Only JSON parse errors are turned into HTTP_BAD_REQUEST here. Every other exception
            // passes through unchanged after the finally block runs.
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ex.getMessage());
        } finally {
            // Runs on success and on failure. The new context is always closed, and the previous
            // one is restored only if there was one.
            ServiceApiContext.close();
            if (preServiceApiContext != null) {
                ServiceApiContext.set(preServiceApiContext);
            }
        }
    }

    /**
     * 获取插件实例
     * @param param API 实际调用出入参数
     * @return 插件实例列表
     * @param <Plugin> 插件类型
     */
    public <Plugin> List<Plugin> getPlugin(P param){
        List<String> plugins = param.getPlugins();
        // The result list keeps the order of param.getPlugins().
        List<Plugin> res = new ArrayList<>(4);
        Map<String, Integer> pluginOriginTypeMap = param.getPluginOriginTypeMap();
        for (String plugin : plugins) {
            // A plugin with no type entry is treated like any non-script plugin.
            Integer type = pluginOriginTypeMap.get(plugin);
            // 类型4为脚本插件
            if(type != null && 4 == type){
                // A new script proxy is created on every call, with the engine's auto-debug
                // setting supplied by reference.
                res.add((Plugin) ScriptProxyFactory.createPluginProxy(plugin, ProjectInitializerManager::getEngineAutoDebug));
                continue;
            }
            // Non-script plugins are resolved by name to one shared instance, and the cast to
            // Plugin is unchecked.
            res.add((Plugin) CustomApiCacheUtil.getOrRegisterSingletonInstance(plugin));
        }
        return res;
    }
}
