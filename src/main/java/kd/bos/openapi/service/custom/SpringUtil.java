/*
 * Turns a custom API request into a reflective call on a registered singleton and wraps the
 * outcome as ApiServiceData. invoke(ApiCustomParam) checks the class and method, then builds the
 * arguments: WSDL definitions get the whole parameter map, and other definitions get each named
 * value converted to its declared type by formatParam. The finished argument list goes to
 * invoke(Object, Method, Object[]). That method sets the Spring locale from the request and runs
 * the call through the shared validation interceptor. It requires a CustomApiResult back and maps
 * success, failure, constraint violations and other exceptions to results or OpenApiException.
 */
package kd.bos.openapi.service.custom;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.params.ApiCustomParam;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.base.custom.cache.CustomApiCacheUtil;
import kd.bos.openapi.common.constant.ApiDefType;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.HttpMethod;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.openapi.service.custom.validation.OpenApiMethodInvocation;
import kd.bos.openapi.service.custom.validation.OpenApiMethodValidationInterceptor;
import kd.bos.openapi.service.custom.validation.ValidatorUtil;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Extends ValidatorUtil for getValidator and EL_JAR, both used by the static initializer.
 */
public class SpringUtil extends ValidatorUtil {


    private static final Log LOG = LogFactory.getLog(SpringUtil.class);

    /**
     * Built once when the class initializes; a failure is logged and rethrown, and since a failed
     * static initializer is not retried, the class stays unusable afterwards.
     */
    private static final OpenApiMethodValidationInterceptor METHOD_VALIDATION_INTERCEPTOR;

    static {
        try {
            LOG.info("OPEN_API初始化校验器" + SpringUtil.class.getSimpleName() + ":" + EL_JAR);
            METHOD_VALIDATION_INTERCEPTOR = new OpenApiMethodValidationInterceptor(getValidator());
        } catch (Exception e) {
            LOG.error("OPEN_API初始化校验器失败" + SpringUtil.class.getSimpleName() + ":" + EL_JAR, e);
            throw e;
        }
    }

    public static ApiServiceData<Object> invoke(ApiCustomParam param) {

        String className = param.getClassName();
        String methodName = param.getMethodName();
        Map<String, Object> methodParam = param.getMethodParam();
        
        CustomApiParseUtil.check(className, methodName);

        Object instance = CustomApiCacheUtil.getOrRegisterSingletonInstance(className);
        Method method = CustomApiParseUtil.getMethod(instance.getClass(), methodName);
        List<Object> arguments;

        // WSDL definitions receive the whole parameter map as their single argument, so the call
        // only fits a method with one parameter.
        if (ApiDefType.WSDL == ApiDefType.getApiDefType(param.getApiDefTypeCode())) {
            arguments = new ArrayList<>(1);
            arguments.add(methodParam);
        } else {
            Parameter[] parameters = method.getParameters();
            // Names are matched to parameters by position, so this list must be at least as long
            // as the parameter array.
            List<String> varNameList = CustomApiParseUtil.getVarNameList(instance.getClass(), method);
            arguments = new ArrayList<>(parameters.length);

            // In request-body mode the whole map is converted into the first parameter's type.
            // Otherwise each parameter is filled from the map entry with its name, and a missing
            // entry becomes a null argument.
            boolean isRequestBody = CustomApiParseUtil.isRequestBody(parameters, varNameList);
            if (isRequestBody) {
                Type type = parameters[0].getParameterizedType();
                arguments.add(formatParam(methodParam, type, param.getHttpMethod(), varNameList.get(0)));

            } else {

                // The marker is removed before binding so it can never fill a parameter; only an
                // exact Boolean.TRUE turns on the file handling in formatParam.
                boolean isOpenApiFilehandle = Boolean.TRUE.equals(methodParam.remove("$_isOpenApiFilehandle_$"));
                for (int i = 0; i < parameters.length; i++) {
                    Type type = parameters[i].getParameterizedType();
                    Object varValue = methodParam.get(varNameList.get(i));
                    arguments.add(formatParam(varValue, type, param.getHttpMethod(), varNameList.get(i), isOpenApiFilehandle));
                }
            }
        }

        return invoke(instance, method, arguments.toArray());
    }

    private static Object formatParam(Object value, Type type, String httpMethod, String varName) {
        return formatParam(value, type, httpMethod, varName, false);
    }

    /**
     * 参数形如：OpenApiFile<Long> ，而不是 List<OpenApiFile<Long>>
     */
    private static boolean isSingleOpenApiFile(Type type) {
        if (type instanceof ParameterizedType) {
            type = ((ParameterizedType) type).getRawType();
        }
        if (type instanceof Class) {
            Class<?> cls = (Class<?>) type;
            if (OpenApiFile.class.isAssignableFrom(cls)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rules, in order: null stays null. A String is returned as is for a String parameter, parsed
     * by fastjson if it looks like JSON, wrapped in a one-element list for a GET collection or
     * array parameter, and otherwise handed to JsonUtil. A non-string value gets the same GET
     * wrapping unless it is already an array or collection. Example: on GET, Integer 5 for a
     * parameter that isGetBasicCollection accepts is converted from the list [5].
     */
    private static Object formatParam(Object value, Type type, String httpMethod, String varName,
                                      boolean isOpenApiFilehandle) {
        try {
            if (value == null) {
                return null;
            }
            if (value instanceof String) {
                if (String.class.equals(type)) {
                    return value;
                }
                if (JacksonUtil.isJson((String) value)) {
                    // json转对象
                    return JSON.parseObject((String) value, type);
                }
                if (HttpMethod.GET.getCode().equals(httpMethod)) {
                    if (CustomApiParseUtil.isGetBasicCollection(type) || CustomApiParseUtil.isGetBasicArray(type)) {
                        //如果是get请求，并且支持get的集合类或数组，则把参数变为数组，以便于进行json序列化
                        return JsonUtil.parseObject(Collections.singletonList(value), type);
                    }
                }
                return JsonUtil.parseObject(value, type);
            }
            if (HttpMethod.GET.getCode().equals(httpMethod) && !value.getClass().isArray()
                    && !(value instanceof Collection)) {
                if (CustomApiParseUtil.isGetBasicCollection(type) || CustomApiParseUtil.isGetBasicArray(type)) {
                    //如果是get请求，并且支持get的集合类或数组，则把参数变为数组，以便于进行json序列化
                    return JsonUtil.parseObject(Collections.singletonList(value), type);
                }
            }
            // This lets a parameter typed as one OpenApiFile still accept a list of uploads; an
            // empty list converts to null.
            if (isOpenApiFilehandle && isSingleOpenApiFile(type) && (value instanceof List)) {
                // 如果是多个文件上传，则取最后一个值(前面的重复的值会被替换)
                List<?> values = (List<?>) value;
                if (CollectionUtil.isNotEmpty(values)) {
                    value = values.get(values.size() - 1);
                } else {
                    value = null;
                }
            }
            return JsonUtil.parseObject(value, type);
        } catch (JSONException e) {
            String msg = ResManager.loadKDString("参数{0}转换失败", "SpringUtil_3",
                    ResSystemType.SERVICE.getType());
            LOG.info(msg, e);
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, msg, varName);
        } catch (Exception e) {
            throw new OpenApiException(e, ApiErrorCode.HTTP_BAD_REQUEST,
                    ResManager.loadKDString("参数{0}转换失败：{1}", "SpringUtil_2", ResSystemType.SERVICE.getType()),
                    varName, e.getMessage());
        }
    }


    /**
     * No type conversion happens on this path, so params must already fit the method's parameter
     * types for the reflective call.
     */
    public static ApiServiceData<Object> invoke(String className, String methodName, Object... params) {

    	CustomApiParseUtil.check(className, methodName);
        Object instance = CustomApiCacheUtil.getOrRegisterSingletonInstance(className);
        Method method = CustomApiParseUtil.getMethod(instance.getClass(), methodName);

        return invoke(instance, method, params);
    }
    
    @Deprecated
    public static ApiServiceData<Object> invoke(Class<?> cls, Method method, Object[] arguments) {

    	if(McConfigUtil.needWriteLogDetail()) {
    		LOG.info("==invoke==class=={}=={}=={}==", cls.getName(), method.getName(), arguments);
    	}
        Object instance = CustomApiCacheUtil.getOrRegisterSingletonInstance(cls);
        return invoke(instance, method, arguments);
    }
    

    public static ApiServiceData<Object> invoke(Object instance, Method method, Object[] arguments) {

    	if(McConfigUtil.needWriteLogDetail()) {
    		LOG.info("==invoke==class=={}=={}=={}==", instance.getClass().getName(), method.getName(), arguments);
    	}

        // Every result reports the time elapsed since this point, so the figure includes
        // validation as well as the target method.
        long startTime = System.currentTimeMillis();

        boolean isSetLocaleOK = false;
        try {

            // A locale failure is only logged, so the call still runs; the flag makes the finally
            // block reset the locale only when this method set it.
            try {
                LocaleContextHolder.setLocale(RequestContext.get().getLang().getLocale());
                isSetLocaleOK = true;
            } catch (Exception e) {
                LOG.error(Locale.getDefault() + "=OpenLocale=" + LocaleContextHolder.getLocale(), e);
            }

            // A ConstraintViolationException raised here by the interceptor is turned into a
            // result below instead of a generic error.
            Object data = METHOD_VALIDATION_INTERCEPTOR.invoke(new OpenApiMethodInvocation(instance, method, arguments));
            if (data == null) {
                throw new OpenApiException(ApiErrorCode.PLUGIN_ERROR,
                        ResManager.loadKDString("返回值不能为空。", "SpringUtil_0", "bos-open-service"));
            }
            if (!(data instanceof CustomApiResult)) {

                throw new OpenApiException(ApiErrorCode.PLUGIN_ERROR,
                        ResManager.loadKDString("返回值类型不是 {0}", "SpringUtil_1", "bos-open-service"),
                        CustomApiResult.class.getSimpleName());
            }

            CustomApiResult<?> result = (CustomApiResult<?>) data;
            // The result's own status chooses between a success and a failure ApiServiceData; both
            // wrap the returned data through ServiceApiContext.
            if (result.isStatus()) {
                return ApiServiceData.of(true, ServiceApiContext.getResponse(result.getData()),
                        System.currentTimeMillis() - startTime, result.getErrorCode(), result.getMessage(), null);
            }

            return ApiServiceData.ofFalse(result.getErrorCode(), result.getMessage(),
                    ServiceApiContext.getResponse(result.getData()), System.currentTimeMillis() - startTime);
        } catch (ConstraintViolationException e) {
            Set<ConstraintViolation<?>> set = e.getConstraintViolations();
            // Without violation details the exception becomes a bad-request error; with them, a
            // failed result carrying the exception message is returned instead of throwing.
            if (CollectionUtil.isEmpty(set)) {
                throw new OpenApiException(e, ApiErrorCode.HTTP_BAD_REQUEST,
                        ApiErrorCode.HTTP_BAD_REQUEST.toString());
            }
            return ApiServiceData.ofFalse(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), e.getMessage(),
                    ServiceApiContext.getResponse(null), System.currentTimeMillis() - startTime, null);
        } catch (Throwable e) {

            // OpenApiException, including the null and wrong-type errors raised above, passes
            // through unchanged. A KDException found as the direct cause is rethrown unwrapped,
            // and anything else becomes a bad-request OpenApiException.
            if (e instanceof OpenApiException) {
                throw (OpenApiException) e;
            }

            if (e.getCause() instanceof KDException) {
                throw (KDException) e.getCause();
            }

            throw new OpenApiException(e, ApiErrorCode.HTTP_BAD_REQUEST, e.getMessage());
        } finally {
            if (isSetLocaleOK) {
                LocaleContextHolder.resetLocaleContext();
            }
        }

    }


}
