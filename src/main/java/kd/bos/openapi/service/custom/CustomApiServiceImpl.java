/*
 * Runs custom OpenAPI endpoints and offers helpers for loading plugin classes and calling them.
 * execute2 calls the inherited execute and may then rewrite the response data through privacy
 * mapping configured on the API model found by the request URL, while doExecute hands the request
 * to SpringUtil.invoke. The other methods get classes and singleton instances through
 * CustomApiCacheUtil, or build a script plugin proxy when the origin or plugin type is 4. They
 * then either call a named method reflectively or report which plugin interfaces a class
 * implements.
 */
package kd.bos.openapi.service.custom;

import com.fasterxml.jackson.core.type.TypeReference;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.action.util.DataMappingUtil;
import kd.bos.openapi.action.util.PrivacyTransDataUtil;
import kd.bos.openapi.api.CustomApiService;
import kd.bos.openapi.api.params.ApiCustomParam;
import kd.bos.openapi.api.plugin.ApiDeserializerPlugin;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.base.custom.cache.CustomApiCacheUtil;
import kd.bos.openapi.base.custom.info.CustomApiInfo;
import kd.bos.openapi.base.custom.info.CustomApiParam;
import kd.bos.openapi.base.dataservice.OpenApiDataUtil;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.base.model.ApiResponseModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.service.AbstractApiService;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.script.ProjectInitializerManager;
import kd.sdk.kingscript.host.ScriptProxyFactory;

public class CustomApiServiceImpl extends AbstractApiService<ApiCustomParam, Object> implements  CustomApiService {


    @Override
    public ApiServiceData<Object> execute2(ApiCustomParam param) {
    	
    	ApiServiceData<Object> serviceData = execute(param);
    	
    	// Precondition: the URL must resolve to a cached ApiModel, since its response list is read
    	// straight after the lookup.
    	String url = param.getRequest().getServiceApiData().getUrl();
    	ApiModel api = OpenApiDataUtil.getApiModelFromCache(url);
    	List<ApiResponseModel> responseList = api.getResponseList();
		// 响应特殊处理和脱敏处理
		if (PrivacyTransDataUtil.isPrivacyTransData() && PrivacyTransDataUtil.isConfigTransDataTag(responseList)) {
			// The data is wrapped under a "data" key and converted by Jackson into a generic map
			// tree for the mapping utility. The mapped value is then read back from that same key
			// and replaces the original response data.
			Object data = serviceData.getResponse().getData();
			Map<String, Object> result = new HashMap<>();
			result.put("data", data);
			Map<String, Object> resultMap = JacksonUtil.convertValue(result,new TypeReference<Map<String, Object>>() {
			});
			Map<String, Object> mappingResult = DataMappingUtil.privacyTransDataMappingResult(resultMap, responseList, true);
			serviceData.getResponse().setData(mappingResult.get("data"));
		}

        return serviceData;
    }

    @Override
    public ApiServiceData<Object> doExecute(ApiCustomParam param) {
        return SpringUtil.invoke(param);
    }

	public static CustomApiInfo getCustomApiInfo(String className, String methodName){
		return CustomApiParseUtil.getCustomApiInfo(className, methodName);
	}
	
	public static Set<String> getMethodNames(String className){
		return CustomApiParseUtil.getMethodNames(className);
	}
	
	public static List<CustomApiParam> getRequest(String className, String methodName){
		return CustomApiParseUtil.getRequest(className, methodName);
	}
	
	public static List<CustomApiParam> getResponse(String className, String methodName){
		return CustomApiParseUtil.getResponse(className, methodName);
	}
	
	/**
	 * Returns null for an empty name; otherwise it loads or reuses the registered class and its
	 * singleton, with no plugin interface check, unlike getPluginInstance.
	 */
	public Object getInstance(String className) {
	    if(StringUtil.isEmpty(className)) {
            return null;
        }
		Class<?> pluginClass = CustomApiCacheUtil.getOrRegister(className);
		return CustomApiCacheUtil.getOrRegisterSingletonInstance(pluginClass);
	}

	public Object getPluginInstance(String className) {

		if(StringUtil.isEmpty(className)) {
			return null;
		}
		Class<?> pluginClass = CustomApiCacheUtil.getOrRegister(className);
		// The class must implement at least one of the three plugin interfaces; if not, an
		// invalid-data error naming the class is thrown before any instance is created.
		if (!ApiPlugin.class.isAssignableFrom(pluginClass)
				&& !ApiDeserializerPlugin.class.isAssignableFrom(pluginClass)
				&& !ApiSerializerPlugin.class.isAssignableFrom(pluginClass)) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid,
					ResManager.loadKDString("%1$s插件必须实现 ApiXXXPlugin 或 ApiSerializerPlugin 或 ApiDeserializerPlugin 接口。",
							"AbstractSaveService_15", ResSystemType.SERVICE.getType()),
					pluginClass.getName());
		}

		return CustomApiCacheUtil.getOrRegisterSingletonInstance(pluginClass);
	}

	public Class<?> getClass(String className) {
		if(StringUtil.isEmpty(className)) {
            return null;
        }
		return CustomApiCacheUtil.getOrRegister(className);
	}

	public Object invokePlugin(String className, String methodName, Object... params) {
		return invokePlugin(className, methodName, null, params);
	}

	/**
	 * Candidate methods match both by name and by argument count, where a null params counts as
	 * zero. Example: two params means only two-parameter methods with that name are considered.
	 * Matches are grouped by declaring class in the order ReflectionUtils returns them, and only
	 * the first group is used.
	 */
	public Object invokePlugin(String className, String methodName, Integer pluginOriginType, Object... params) {
		Object instance;
		// Origin type 4 creates a new script plugin proxy on every call; null or any other value
		// uses the cached singleton for the class name.
		if (pluginOriginType != null && 4 == pluginOriginType) {
			instance = ScriptProxyFactory.createPluginProxy(className, ProjectInitializerManager::getEngineAutoDebug);
		} else {
			instance = CustomApiCacheUtil.getOrRegisterSingletonInstance(className);
		}
		LinkedHashMap<? extends Class<?>, List<Method>> methodMap = Arrays.stream(ReflectionUtils.getAllDeclaredMethods(instance.getClass()))
				.filter(it -> it.getName().equals(methodName)
						&& it.getParameterCount() == (params == null ? 0 : params.length))
				.collect(Collectors.groupingBy(Method::getDeclaringClass, LinkedHashMap::new, Collectors.toList()));
		if (methodMap.isEmpty()) {
			throw new OpenApiException(ApiErrorCode.PLUGIN_ERROR, className + "#" + methodName + " not found.");
		}
		List<Method> methods = methodMap.entrySet().iterator().next().getValue();
		// Two or more overloads with the same argument count in the chosen class are rejected
		// rather than picked arbitrarily.
		if (methods.size() != 1) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid,
					ResManager.loadKDString("类 %1$s 中找到多个同名方法 %2$s",
							"CustomApiParseUtil_16", ResSystemType.SERVICE.getType()),
					instance.getClass().getName(), methodName);
		}
		Method method = methods.get(0);
		// A null varargs array is replaced by an empty one for the reflective call.
		Object[] args = params == null ? new Object[0] : params;
		return ReflectionUtils.invokeMethod(method, instance, args);
	}

	public Map<Class<?>, Boolean> getApiPluginResult(String operation, String className) {
		return getApiPluginResult(operation, className, null);
	}

	/**
	 * Builds a map from interface to whether the class implements it. The serializer and
	 * deserializer entries are always present, and the ApiPlugin subtype for the operation is
	 * added when an operation is given. Example: a class implementing only ApiSerializerPlugin,
	 * with an empty operation, yields {ApiSerializerPlugin=true, ApiDeserializerPlugin=false}.
	 */
	public Map<Class<?>, Boolean> getApiPluginResult(String operation, String className, Integer pluginType) {
		Class<?> aClass;
		// Type 4 inspects the class of a freshly created script proxy; any other value inspects
		// the class registered for the name.
		if (pluginType != null && 4 == pluginType) {
			Object pluginProxy = ScriptProxyFactory.createPluginProxy(className, ProjectInitializerManager::getEngineAutoDebug);
			aClass = pluginProxy.getClass();
		} else {
			aClass = getClass(className);
		}
		Map<Class<?>, Boolean> result = new HashMap<>(16);
		if (StringUtil.isNotEmpty(operation)) {
			// The operation string selects an ApiOperationType, and that type supplies the plugin
			// interface to test against.
			ApiOperationType curOpt = ApiOperationType.getTypeByOp(operation);
			Class<? extends ApiPlugin> pluginClass = curOpt.getPluginClass();
			result.put(pluginClass, pluginClass.isAssignableFrom(aClass));
		}
		result.put(ApiSerializerPlugin.class, ApiSerializerPlugin.class.isAssignableFrom(aClass));
		result.put(ApiDeserializerPlugin.class, ApiDeserializerPlugin.class.isAssignableFrom(aClass));
		return result;
	}

	/**
	 * Loads or registers the class, then reports whether getAnnotation finds ApiController on it.
	 */
	public static Boolean isHasApiControllerAnnotation(String className) {
		Class<?> cls = CustomApiCacheUtil.getOrRegister(className);
		ApiController apiController = cls.getAnnotation(ApiController.class);
		return apiController != null;
	}




}
