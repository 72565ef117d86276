/*
 * Builds CustomApiInfo descriptions of custom open-API endpoints by reflecting over controller
 * classes: URL, HTTP method, headers, error codes, and request and response parameter trees with
 * descriptions and example values. Public entry points validate the names, load the class through
 * forNameClass, pick the single method carrying @ApiGetMapping or @ApiPostMapping, and then
 * getParams walks each parameter or return type. The walk recurses through getPostParam,
 * getCustomApiParamByClass, getCustomApiParamByMap and parseModelParam, dispatching on the
 * reflective Type kind and counting array or collection wrappers in arrLevel. A per-branch map of
 * model-class reference counts, capped at MAX_REF_LEVEL, bounds recursion through self-referencing
 * models.
 */
package kd.bos.openapi.service.custom;

import com.alibaba.fastjson.JSON;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedArrayType;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.AnnotatedParameterizedType;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.custom.cache.CustomApiCacheUtil;
import kd.bos.openapi.base.custom.info.CustomApiContent;
import kd.bos.openapi.base.custom.info.CustomApiErrorCode;
import kd.bos.openapi.base.custom.info.CustomApiHeader;
import kd.bos.openapi.base.custom.info.CustomApiInfo;
import kd.bos.openapi.base.custom.info.CustomApiParam;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.HttpMethod;
import kd.bos.openapi.common.custom.annotation.ApiContent;
import kd.bos.openapi.common.custom.annotation.ApiContents;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiErrorCodes;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiHeader;
import kd.bos.openapi.common.custom.annotation.ApiHeaders;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.resource.AnnotationMulLangUtil;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.Pair;
import kd.bos.openapi.common.util.StringUtil;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.Nullable;

public class CustomApiParseUtil {

    /**
     * Used only to warn when an annotated example fails to parse or a return-type annotation
     * cannot be read; both cases fall back instead of failing.
     */
    private static final Log LOG = LogFactory.getLog(CustomApiParseUtil.class);

    /**
     * Project name passed to every ResManager.loadKDString call, so every localized error message
     * in this class is looked up under this one name.
     */
    private static final String BOS_OPEN_SERVICE = "bos-open-service";

    /**
     * Api 模型引用最大嵌套层级
     */
    private static final int MAX_REF_LEVEL = 2;

    /**
     * 根据类获取方法名列表
     *
     * @param className 全类名
     */
    public static Set<String> getMethodNames(String className) {
        // Only methods declared directly on the class with a GET or POST mapping annotation are
        // listed. getAllMethods throws if two of them share a name, so every returned name
        // identifies exactly one endpoint method, as getMethod later requires.
        checkClass(className);
        Class<?> clazz = forNameClass(className);
        // 获取所有方法
        Set<Method> methodSet = getAllMethods(clazz);
        // 获取方法名
        return methodSet.stream().map(Method::getName).collect(Collectors.toSet());
    }

    /**
     * Only rejects empty names; whether the class and method actually exist is checked later by
     * forNameClass and getMethod.
     */
    public static void check(String className, String methodName) {
        checkClass(className);
        checkMethod(methodName);
    }

    /**
     * Throws OpenApiException with Data_Invalid for an empty method name; a name that is present
     * but unknown passes here and fails later in getMethod.
     */
    private static void checkMethod(String methodName) {
        if (StringUtil.isEmpty(methodName)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                ResManager.loadKDString("方法不能为空。", "CustomApiParseUtil_0", BOS_OPEN_SERVICE));
        }
    }

    private static void checkClass(String className) {
        if (StringUtil.isEmpty(className)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                ResManager.loadKDString("类不能为空。", "CustomApiParseUtil_1", BOS_OPEN_SERVICE));
        }
    }

    /**
     * 根据方法获取Api信息
     *
     * @param className  全类名
     * @param methodName 方法名
     * @return CustomApiInfo
     */
    public static CustomApiInfo getCustomApiInfo(String className, String methodName) {
        // A null isRequest asks the private overload to fill both the request and the response
        // lists.
        return getCustomApiInfo(className, methodName, null);
    }

    /**
     * isRequest selects what is filled: null builds both lists, TRUE only the request and FALSE
     * only the response, leaving the other list unset on the returned object. getRequest and
     * getResponse use the two Boolean values.
     */
    private static CustomApiInfo getCustomApiInfo(
        String className, String methodName,
        Boolean isRequest) {
        check(className, methodName);
        Class<?> clazz = forNameClass(className);
        Method method = getMethod(clazz, methodName);
        // Mapping annotations are read first because getParams needs the resolved HTTP method: GET
        // parameters are held to basic types, while POST parameters may be models, maps and
        // collections.
        CustomApiInfo apiInfo = getCustomApiInfo(clazz, method);
        if (isRequest == null) {
            List<CustomApiParam> request = getParams(clazz, method, apiInfo.getHttpMethod(), true);
            apiInfo.setRequest(request);
            List<CustomApiParam> response = getParams(clazz, method, apiInfo.getHttpMethod(), false);
            apiInfo.setResponse(response);
        } else {
            List<CustomApiParam> params = getParams(clazz, method, apiInfo.getHttpMethod(),
                isRequest);
            if (isRequest) {
                apiInfo.setRequest(params);
            } else {
                apiInfo.setResponse(params);
            }
        }
        return apiInfo;
    }

    public static List<CustomApiParam> getRequest(String className, String methodName) {
        return getCustomApiInfo(className, methodName, Boolean.TRUE).getRequest();
    }

    public static List<CustomApiParam> getResponse(String className, String methodName) {
        return getCustomApiInfo(className, methodName, Boolean.FALSE).getResponse();
    }

    /**
     * getMethod only returns methods carrying one of the two mapping annotations, and
     * checkMethodMapping rejects both together, so exactly one of apiGetMapping and apiPostMapping
     * is non-null below.
     */
    private static CustomApiInfo getCustomApiInfo(Class<?> clazz, Method method) {
        CustomApiInfo apiInfo = new CustomApiInfo();
        ApiMapping apiMapping = clazz.getAnnotation(ApiMapping.class);
        if (apiMapping != null) {
            apiInfo.setUrl(apiMapping.value());
        }

        ApiGetMapping apiGetMapping = method.getAnnotation(ApiGetMapping.class);
        ApiPostMapping apiPostMapping = method.getAnnotation(ApiPostMapping.class);
        checkMethodMapping(clazz, method, apiGetMapping, apiPostMapping);
        if (apiGetMapping != null) {
            if (StringUtil.isEmpty(apiGetMapping.value())) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("方法 %1$s 的注解 %2$s 属性 value 不能为空。", "CustomApiParseUtil_3", BOS_OPEN_SERVICE),
                    clazz.getName() + "." + method.getName(), ApiGetMapping.class.getName());
            }
            // The method-level mapping value is written as the URL and its desc becomes the API
            // name.
            apiInfo.setHttpMethod(HttpMethod.GET);
            apiInfo.setUrl(apiGetMapping.value());
            apiInfo.setName(apiGetMapping.desc());
        } else {
            if (StringUtil.isEmpty(apiPostMapping.value())) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("方法 %1$s 的注解 %2$s 属性 value 不能为空。", "CustomApiParseUtil_3", BOS_OPEN_SERVICE),
                    clazz.getName() + "." + method.getName(), ApiPostMapping.class.getName());
            }
            apiInfo.setHttpMethod(HttpMethod.POST);
            apiInfo.setUrl(apiPostMapping.value());
            apiInfo.setName(apiPostMapping.desc());
        }
        // Class-level headers are added before method-level ones, and the same order holds for
        // error codes; entries with an empty name or code are skipped by the helpers.
        parseHeader(apiInfo, clazz.getAnnotation(ApiHeaders.class));
        parseHeader(apiInfo, method.getAnnotation(ApiHeaders.class));
        parseErrorCode(apiInfo, clazz.getAnnotation(ApiErrorCodes.class));
        parseErrorCode(apiInfo, method.getAnnotation(ApiErrorCodes.class));
        return apiInfo;
    }

    /**
     * Shared by getCustomApiInfo and getVarNameList so that a method can never be described with
     * both GET and POST semantics at once.
     */
    private static void checkMethodMapping(Class<?> clazz, Method method, ApiGetMapping apiGetMapping,
                                           ApiPostMapping apiPostMapping) {
        if (apiGetMapping != null && apiPostMapping != null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                ResManager.loadKDString("方法 %1$s 不能同时存在注解 %2$s 和 %3$s。", "CustomApiParseUtil_2", BOS_OPEN_SERVICE),
                clazz.getName() + "." + method.getName(), ApiGetMapping.class.getName(),
                ApiPostMapping.class.getName());
        }
    }

    private static void parseErrorCode(CustomApiInfo apiInfo, ApiErrorCodes errorCodes) {
        if (errorCodes != null) {
            kd.bos.openapi.common.custom.annotation.ApiErrorCode[] apiErrorCodes = errorCodes.value();
            if (apiErrorCodes != null) {
                for (kd.bos.openapi.common.custom.annotation.ApiErrorCode apiErrorCode : apiErrorCodes) {
                    if (!StringUtil.isEmpty(apiErrorCode.code())) {
                        apiInfo.addErrorCodes(
                            new CustomApiErrorCode(apiErrorCode.code(), apiErrorCode.desc()));
                    }
                }
            }
        }
    }

    private static void parseHeader(CustomApiInfo apiInfo, ApiHeaders headers) {
        if (headers != null) {
            ApiHeader[] apiHeaders = headers.value();
            if (apiHeaders != null) {
                for (ApiHeader apiHeader : apiHeaders) {
                    if (!StringUtil.isEmpty(apiHeader.name())) {
                        apiInfo.addHeader(
                            new CustomApiHeader(apiHeader.name(), apiHeader.desc(), apiHeader.example()));
                    }
                }
            }
        }
    }

    /**
     * Unlike getCustomApiInfo, the HTTP method here comes from the caller rather than from the
     * mapping annotation, so passing GET applies the basic-type rules even to a POST-mapped
     * method.
     */
    public static List<CustomApiParam> getParams(
        String className, String methodName, HttpMethod httpMethod,
        boolean isRequest) {
        check(className, methodName);
        Class<?> clazz = forNameClass(className);
        Method method = getMethod(clazz, methodName);
        return getParams(clazz, method, httpMethod, isRequest);
    }

    private static List<CustomApiParam> getParams(
        Class<?> clazz, Method method, HttpMethod httpMethod,
        boolean isRequest) {
        List<CustomApiParam> paramResult;
        if (isRequest) {
            Parameter[] parameters = method.getParameters();
            // Names are resolved before the empty check so a mismatch between configured names and
            // the parameter count is still reported; index i of the name list pairs with
            // parameters[i].
            List<String> varNameList = getVarNameList(clazz, method);
            if (parameters.length == 0) {
                return Collections.emptyList();
            }
            paramResult = new ArrayList<>(parameters.length);
            if (HttpMethod.GET == httpMethod) {
                for (int i = 0; i < parameters.length; i++) {
                    String varName = varNameList.get(i);
                    Parameter parameter = parameters[i];
                    // Requires @ApiParam and forbids @ApiRequestBody on every GET parameter.
                    checkParameter(varName, parameter, HttpMethod.GET, false);
                    Type type = parameter.getParameterizedType();
                    // Rejects raw Map or Collection classes such as a bare List, which carry no
                    // element type.
                    checkGenericType(varName, type);
                    // 参数支持的类型除基本类型、string、时间类型，其他参数类型抛错
                    String errorMsg = String.format(
                        ResManager.loadKDString("%1$s 请求方式的请求参数只支持基本类型，不支持参数 %2$s 的类型 %3$s。",
                            "CustomApiParseUtil_5", BOS_OPEN_SERVICE), httpMethod, varName,
                        type.getTypeName());
                    // Accepts only a basic type, a one-dimensional array of a basic type, or a
                    // collection parameterized with a basic type; String, int[] and List<Long>
                    // pass, while String[][] or List<Order> throw the message formatted above.
                    checkGetBasicType(type, errorMsg);
                    // The Parameter is passed as an AnnotatedElement, so its @ApiParam supplies
                    // desc, example and required; at level 1 the result is never null.
                    CustomApiParam apiParam = getCustomApiParam(null, parameter, varName, 1, type, null);
                    if (apiParam != null) {
                        paramResult.add(apiParam);
                    }
                }
            } else {
                // True only for exactly one parameter annotated @ApiRequestBody whose type is an
                // @ApiModel class or Map; such a body is described by its fields rather than as a
                // parameter of its own.
                boolean isRequestBody = isRequestBody(parameters, varNameList);
                if (isRequestBody) {
                    String varName = varNameList.get(0);
                    Parameter parameter = parameters[0];
                    checkParameter(varName, parameter, HttpMethod.POST, true);
                    Type type = parameter.getParameterizedType();
                    Map<Class<?>, Integer> typeRef = new HashMap<>(MAX_REF_LEVEL);
                    ApiRequestBody apiRequestBody = parameter.getAnnotation(ApiRequestBody.class);
                    // Level 0 makes the body itself level 0, so its fields, added by
                    // parseModelParam at level + 1, come out at level 1 like ordinary top-level
                    // parameters. Example: a body of type Order with @ApiParam fields id and items
                    // yields the two params id and items in the result.
                    CustomApiParam param = getPostParam(null, apiRequestBody, varName, 0, type, 0,
                        typeRef, null);
                    paramResult.addAll(param != null ? param.getChildList() : Collections.emptyList());
                } else {
                    // 入参
                    for (int i = 0; i < parameters.length; i++) {
                        String varName = varNameList.get(i);
                        Parameter parameter = parameters[i];
                        // A parameter annotated @ApiRequestBody reaching this loop was refused as
                        // a body by isRequestBody, and checkParameter rejects it with a message
                        // asking for @ApiParam instead.
                        checkParameter(varName, parameter, HttpMethod.POST, false);
                        Type type = parameter.getParameterizedType();
                        Map<Class<?>, Integer> typeRef = new HashMap<>(MAX_REF_LEVEL);
                        // Each parameter starts at level 1 with arrLevel 0 and is described from
                        // its own @ApiParam annotation.
                        CustomApiParam param = getPostParam(null, parameter.getAnnotation(ApiParam.class),
                            varName, 1, type, 0, typeRef, null);
                        paramResult.add(param);
                    }
                }
            }
        } else {
            // 获取 CustomApiResult 中的参数
            Set<Field> fields = getFields(CustomApiResult.class);
            paramResult = new ArrayList<>(fields.size());
            // getFields returns only @ApiParam fields, and only when CustomApiResult carries
            // @ApiModel. A field typed by a type variable cannot be resolved from the class alone
            // and is skipped; the method's actual type argument is described separately under the
            // name data below.
            for (Field field : fields) {
                Type genericType = field.getGenericType();
                if (genericType instanceof TypeVariable) {
                    continue;
                }
                Map<Class<?>, Integer> typeRef = new HashMap<>(MAX_REF_LEVEL);
                CustomApiParam param = getPostParam(null, field.getAnnotation(ApiParam.class), field.getName(), 1,
                    genericType, 0, typeRef, null);
                paramResult.add(param);
            }
            // 获取 CustomApiResult 泛型参数
            Type returnType = method.getGenericReturnType();
            // getReturnType requires CustomApiResult or a subtype parameterized with exactly one
            // argument; for example CustomApiResult<List<Order>> yields List<Order> as the data
            // type.
            Type type = getReturnType(returnType);
            Map<Class<?>, Integer> typeRef = new HashMap<>(MAX_REF_LEVEL);
            // The @ApiResponseBody is read as a type-use annotation on the type argument, not from
            // the method itself.
            ApiResponseBody apiResponseBody = getCustomApiResultReturnAnnotated(method);
            CustomApiParam param = getPostParam(null, apiResponseBody, "data", 1, type, 0, typeRef, null);
            if (param != null) {
                // A non-empty annotation value replaces the description; a non-empty example is
                // parsed against the data type and replaced by a generated one if it does not
                // parse.
                if (apiResponseBody != null) {
                    if (StringUtil.isNotEmpty(apiResponseBody.value())) {
                        param.setDesc(apiResponseBody.value());
                    }
                    if (StringUtil.isNotEmpty(apiResponseBody.example())) {
                        LocaleString exampleML = AnnotationMulLangUtil.getLocaleString(apiResponseBody.example());
                        setExample(type, param, exampleML);
                    }
                }
                paramResult.add(param);
            }
        }
        // Every branch that builds a list ends here, so request and response lists come back
        // ordered by CustomApiParam's comparator rather than by declaration order.
        paramResult.sort(CustomApiParam.getComparator());
        return paramResult;
    }

    /**
     * Parses the current locale text of exampleML as JSON of the given type. When the text is
     * empty or unparsable the generated fallback is used, and the locale text is overwritten with
     * that fallback's JSON so that the displayed text and the stored example value agree.
     */
    private static void setExample(Type type, CustomApiParam param, LocaleString exampleML) {
        Pair<Boolean, Object> example =
            getExample(exampleML.getLocaleValue(), type);
        if (example.getKey()) {
            // 例子无效，回退
            exampleML.setLocaleValue(JacksonUtil.writeValueAsString(example.getValue()));
        }
        param.setExampleML(exampleML);
        param.setExample(example.getValue());
    }

    private static ApiResponseBody getCustomApiResultReturnAnnotated(Method method) {
        try {
            AnnotatedType annotatedReturnType = method.getAnnotatedReturnType();
            if (!(annotatedReturnType instanceof AnnotatedParameterizedType)) {
                return null;
            }
            AnnotatedParameterizedType annotatedParameterizedType =
                (AnnotatedParameterizedType)annotatedReturnType;
            AnnotatedType[] actualTypeArguments =
                annotatedParameterizedType.getAnnotatedActualTypeArguments();
            if (CollectionUtil.isEmpty(actualTypeArguments)) {
                return null;
            }
            AnnotatedType actualTypeArgument = actualTypeArguments[0];
            if (actualTypeArgument instanceof AnnotatedArrayType) {
                return ((AnnotatedArrayType)actualTypeArgument).getAnnotatedGenericComponentType()
                    .getAnnotation(ApiResponseBody.class);
            }
            return actualTypeArguments[0].getAnnotation(ApiResponseBody.class);
        } catch (Exception e) {
            LOG.warn(e);
            return null;
        }
    }

    /**
     * Examples: CustomApiResult<Order> returns Order; a raw CustomApiResult, or a class extending
     * it used without type arguments, throws the no-generic error; any other return type such as
     * String or void throws the not-CustomApiResult error.
     */
    private static Type getReturnType(Type returnType) {
        if (returnType instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType)returnType;
            if (parameterizedType.getRawType() instanceof Class<?>) {
                Class<?> cls = (Class<?>)parameterizedType.getRawType();
                if (CustomApiResult.class.isAssignableFrom(cls)) {
                    Type[] typeArguments = parameterizedType.getActualTypeArguments();
                    if (CollectionUtil.isEmpty(typeArguments)) {
                        throw new OpenApiException(ApiErrorCode.Data_Invalid,
                            ResManager.loadKDString("返回值 %s 未设置泛型。", "CustomApiParseUtil_6", BOS_OPEN_SERVICE),
                            CustomApiResult.class.getSimpleName());
                    }
                    if (typeArguments.length != 1) {
                        throw new OpenApiException(ApiErrorCode.Data_Invalid,
                            ResManager.loadKDString("返回值 %s 设置泛型错误。", "CustomApiParseUtil_7", BOS_OPEN_SERVICE),
                            CustomApiResult.class.getSimpleName());
                    }
                    return typeArguments[0];
                }
            }
        }
        if (returnType instanceof Class<?>) {
            Class<?> cls = (Class<?>)returnType;
            if (CustomApiResult.class.isAssignableFrom(cls)) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("返回值 %s 未设置泛型。", "CustomApiParseUtil_6", BOS_OPEN_SERVICE),
                    CustomApiResult.class.getSimpleName());
            }
        }
        throw new OpenApiException(ApiErrorCode.Data_Invalid,
            ResManager.loadKDString("返回值类型不是 %s。", "CustomApiParseUtil_8", BOS_OPEN_SERVICE),
            CustomApiResult.class.getSimpleName());
    }

    /**
     * 是否存在 @ApiRequestBody 注解
     *
     * @param parameters 入参
     * @return true 如果存在 @ApiRequestBody 注解并且是模型类或 Map
     */
    public static boolean isRequestBody(Parameter[] parameters, List<String> varNameList) {
        // Anything other than exactly one parameter with exactly one resolved name is never a
        // body. Conflicting @ApiRequestBody and @ApiParam are rejected here before the decision,
        // since callers branch on the result.
        if (parameters == null || parameters.length != 1 || varNameList == null
            || varNameList.size() != 1) {
            return false;
        }
        Parameter parameter = parameters[0];
        checkParameterAnno(parameter, varNameList.get(0));
        if (parameter.isAnnotationPresent(ApiRequestBody.class)) {
            return isApiModelClass(parameter);
        }
        return false;
    }

    private static boolean isApiModelClass(Parameter parameter) {
        Type type = parameter.getParameterizedType();
        if (type instanceof ParameterizedType) {
            Type rawType = ((ParameterizedType)type).getRawType();
            if (rawType instanceof Class && ((Class<?>)rawType).isAssignableFrom(Map.class)) {
                return true;
            }
        }
        if (!(type instanceof Class<?>)) {
            return false;
        }
        if (isBasicType(type) || isPostBasicArray(type)) {
            return false;
        }
        Class<?> cls = (Class<?>)type;
        if (cls.isAnnotationPresent(ApiModel.class)) {
            return true;
        }
        // Map 类型参数
        return Object.class != cls && cls.isAssignableFrom(Map.class);
    }

    private static void checkParameter(
        String varName, Parameter parameter, HttpMethod httpMethod,
        boolean isRequestBody) {
        checkParameterAnno(parameter, varName);
        if (httpMethod == HttpMethod.GET) {
            if (parameter.isAnnotationPresent(ApiRequestBody.class)) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("GET 请求入参不支持注解 {0}", "CustomApiParseUtil_19", BOS_OPEN_SERVICE),
                    ApiRequestBody.class.getSimpleName());
            }
        } else {
            if (isRequestBody && parameter.isAnnotationPresent(ApiRequestBody.class)) {
                if (isApiModelClass(parameter)) {
                    return;
                }
                throw new OpenApiException(ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("入参 {0} 不支持注解 {1}", "CustomApiParseUtil_25", BOS_OPEN_SERVICE),
                    varName, ApiRequestBody.class.getSimpleName());
            }
        }
        if (!parameter.isAnnotationPresent(ApiParam.class)) {
            if (parameter.isAnnotationPresent(ApiRequestBody.class)) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("入参 {0} 不支持注解 {1}， 请改为 {2}",
                        "CustomApiParseUtil_26", BOS_OPEN_SERVICE),
                    varName, ApiRequestBody.class.getSimpleName(), ApiParam.class.getSimpleName());
            }
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                ResManager.loadKDString("入参 %1$s 未设置注解 %2$s。", "CustomApiParseUtil_9", BOS_OPEN_SERVICE),
                varName, ApiParam.class.getSimpleName());
        }
    }

    private static void checkParameterAnno(Parameter parameter, String varName) {
        if (parameter.isAnnotationPresent(ApiRequestBody.class)
            && parameter.isAnnotationPresent(ApiParam.class)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                ResManager.loadKDString("入参{0}不能同时有注解 {1} 和 {2}", "CustomApiParseUtil_20", BOS_OPEN_SERVICE),
                varName, ApiRequestBody.class.getSimpleName(), ApiParam.class.getSimpleName());
        }
    }

    private static CustomApiParam getPostParam(CustomApiParam parent, Annotation element, String varName,
                                               int level, Type type, int arrLevel, Map<Class<?>, Integer> typeRef, Class<?> cls) {
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType)type;
            Type[] typeArguments = parameterizedType.getActualTypeArguments();
            if (isCollection(parameterizedType)) {
                // 基本类型集合 / 基本类型数组集合
                if (isPostBasicCollection(parameterizedType)) {
                    return getCustomApiParam(parent, element, varName, level, type, cls);
                }
                // Only single-argument collection types are described; two or more type arguments
                // are rejected.
                if (typeArguments.length > 1) {
                    String errorMsg = String.format(
                        ResManager.loadKDString("不支持参数 %1$s 的类型 %2$s。", "CustomApiParseUtil_10",
                            BOS_OPEN_SERVICE), varName, type.getTypeName());
                    throw new OpenApiException(ApiErrorCode.Data_Invalid, errorMsg);
                }
                if (typeArguments.length == 0) {
                    // 没有泛型标记
                    return getCustomApiParam(parent, element, varName, level, type, cls);
                }
                Type typeArgument = typeArguments[0];
                // List<?> is described as a leaf with no element structure.
                if (typeArgument instanceof WildcardType) {
                    return getCustomApiParam(parent, element, varName, level, type, cls);
                } else if (typeArgument instanceof Class<?>) {
                    // 泛型是具体类，暂只支持泛型为模型类型和数组
                    Class<?> argumentClass = (Class<?>)typeArgument;
                    // List<Order[]>: the array class is handled by getCustomApiParamByClass with
                    // one more wrapper level, then the name and flags are restamped with the outer
                    // List type.
                    if (isArray(typeArgument)) {
                        arrLevel++;
                        CustomApiParam param =
                            getCustomApiParamByClass(parent, element, varName, level, argumentClass, arrLevel, typeRef, cls);
                        return getCustomApiParamByType(param, type);
                    }
                    // List<Order>: the param keeps the List type, the element model's fields
                    // become children at level + 1, and arrayLevel records one more wrapper; at
                    // arrLevel 0 it ends with arrayLevel 1 and paramType List<Order>.
                    CustomApiParam param = getCustomApiParam(parent, element, varName, level, type, cls);
                    parseModelParam(param, argumentClass, level + 1, typeRef);
                    if (param != null) {
                        arrLevel++;
                        param.setArrayLevel(arrLevel);
                    }
                    return param;
                } else if (typeArgument instanceof ParameterizedType) {
                    // Nested generics recurse with one more wrapper. Example: List<List<Order>>
                    // recurses on List<Order> with arrLevel 1, which sets arrayLevel 2, and the
                    // restamp then reports paramType List<List<Order>>.
                    arrLevel++;
                    CustomApiParam param =
                        getPostParam(parent, element, varName, level, typeArgument, arrLevel, typeRef, cls);
                    // 注意此处使用的是外层的参数类型
                    return getCustomApiParamByType(param, type);
                } else if (typeArgument instanceof GenericArrayType) {
                    arrLevel++;
                    CustomApiParam param =
                        getPostParam(parent, element, varName, level, typeArgument, arrLevel, typeRef, cls);
                    // 注意此处使用的是外层的参数类型
                    return getCustomApiParamByType(param, type);
                }
            }
            // Parameterized maps such as Map<String, Order> keep the current arrLevel and get
            // $key$ and $value$ children from getCustomApiParamByMap.
            if (isMapOrMapArray(parameterizedType)) {
                CustomApiParam param =
                    getCustomApiParamByMap(parent, element, varName, level, type, typeArguments, typeRef, cls);
                if (param != null) {
                    param.setArrayLevel(arrLevel);
                }
                return param;
            }
            // Class<X> is described as a leaf of its raw type; getTypeName also reduces the
            // parameterized form to the simple name Class.
            if (Class.class.equals(parameterizedType.getRawType())) {
                CustomApiParam param =
                    getCustomApiParam(parent, element, varName, level, parameterizedType.getRawType(), cls);
                return getCustomApiParamByType(param, type);
            }
        } else if (type instanceof GenericArrayType) {
            GenericArrayType genericArrayType = (GenericArrayType)type;
            // Generic arrays of basic collections, e.g. List<String>[], are leaves;
            // isPostBasicArray also accepts deeper nestings of them.
            if (isPostBasicArray(genericArrayType)) {
                return getCustomApiParam(parent, element, varName, level, genericArrayType, cls);
            }
            // Map 数组
            if (isMapOrMapArray(genericArrayType)) {
                CustomApiParam param = getPostParam(parent, element, varName, level, genericArrayType.getGenericComponentType(), ++arrLevel, typeRef, cls);
                return getCustomApiParamByType(param, genericArrayType);
            }
            // 自定义集合数组
            if (isArray(genericArrayType)) {
                // Any other generic array, e.g. List<Order>[], is handled the same way through its
                // component type.
                CustomApiParam param = getPostParam(parent, element, varName, level, genericArrayType.getGenericComponentType(), ++arrLevel, typeRef, cls);
                return getCustomApiParamByType(param, genericArrayType);
            }
        } else if (type instanceof Class<?>) {
            // Plain classes, including raw maps, collections, arrays and models, go to
            // getCustomApiParamByClass with the current arrLevel.
            return getCustomApiParamByClass(parent, element, varName, level, (Class<?>)type, arrLevel, typeRef, cls);
        } else if (type instanceof WildcardType) {
            return getCustomApiParam(parent, element, varName, level, type, cls);
        } else if (type instanceof TypeVariable<?>) {
            // Unresolved type variables, e.g. a field declared as T, cannot be described and are
            // rejected.
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                ResManager.loadKDString("不支持泛型参数 %1$s 类型 %2$s。", "CustomApiParseUtil_11", BOS_OPEN_SERVICE),
                varName, type.getTypeName());
        }
        throw new OpenApiException(ApiErrorCode.Data_Invalid,
            ResManager.loadKDString("不支持参数 %1$s 的类型 %2$s。", "CustomApiParseUtil_10", BOS_OPEN_SERVICE), varName,
            type.getTypeName());
    }

    /**
     * Restamps name, multi-value and array flags with the outer type after a recursion described
     * an inner one; param must be non-null. A non-empty example of a basic array is wrapped once
     * more: for String[][] the inner String[] leaf has example ["aB3xY"], and the restamp turns it
     * into [["aB3xY"]].
     */
    private static CustomApiParam getCustomApiParamByType(CustomApiParam param, Type type) {
        param.setParamType(getTypeName(type));
        param.setMulValue(isMulValueType(type));
        param.setArray(isArray(type));
        Object example = param.getExample();
        if (isExampleEmpty(example)) {
            return param;
        }
        if (isPostBasicArray(type)) {
            param.setExample(Collections.singletonList(example));
        }
        return param;
    }

    /**
     * Builds a short display name: simple class names, [] per generic-array level, and angle
     * brackets only for maps and collections. Map<String, List<Order>> stays as written,
     * Optional<String> becomes Optional, and a wildcard falls back to Type.getTypeName, which
     * keeps package-qualified bounds. The map branch reads two arguments, so it expects a fully
     * parameterized map.
     */
    private static String getTypeName(Type type) {
        if (type instanceof Class<?>) {
            Class<?> cls = (Class<?>)type;
            return cls.getSimpleName();
        } else if (type instanceof GenericArrayType) {
            GenericArrayType genericArrayType = (GenericArrayType)type;
            return getTypeName(genericArrayType.getGenericComponentType()) + "[]";
        } else if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType)type;
            Type rawType = parameterizedType.getRawType();
            if (rawType instanceof Class<?>) {
                Class<?> cls = (Class<?>)rawType;
                Type[] arguments = parameterizedType.getActualTypeArguments();
                if (isMap(cls)) {
                    return cls.getSimpleName() + "<" + getTypeName(arguments[0]) + ", " + getTypeName(arguments[1]) + ">";
                }
                if (isCollection(type)) {
                    return cls.getSimpleName() + "<" + getTypeName(arguments[0]) + ">";
                }
            }
            return getTypeName(rawType);
        }
        return type.getTypeName();
    }

    /**
     * Handles a raw Class. A Map or Collection class is described through its generic superclass
     * when that binds type arguments, e.g. class OrderMap extends HashMap<String, Order> is
     * described as HashMap<String, Order> and restamped as OrderMap. When the superclass is a
     * plain class or absent, as for the Map interface itself, a map gets Object-typed $key$ and
     * $value$ children and a collection becomes a leaf.
     */
    private static CustomApiParam getCustomApiParamByClass(CustomApiParam parent, Annotation element,
                                                           String varName, int level, Class<?> cls,
                                                           int arrLevel, Map<Class<?>, Integer> typeRef, Class<?> parentClass) {
        // 处理未赋值的泛型
        if (Map.class.isAssignableFrom(cls)) {
            Type supcls = cls.getGenericSuperclass();
            if (supcls == null || supcls instanceof Class<?>) {
                CustomApiParam param = getCustomApiParam(parent, element, varName, level, cls, parentClass);
                if (param != null) {
                    param.addChild(getCustomApiParam("$key$", level + 1, Object.class));
                    param.addChild(getCustomApiParam("$value$", level + 1, Object.class));
                    param.setMap(true);
                    return param;
                }
            }
            CustomApiParam param = getPostParam(parent, element, varName, level, supcls, arrLevel, typeRef, parentClass);
            return getCustomApiParamByType(param, cls);
        }
        if (Collection.class.isAssignableFrom(cls)) {
            Type supcls = cls.getGenericSuperclass();
            if (supcls == null || supcls instanceof Class<?>) {
                return getCustomApiParam(parent, element, varName, level, cls, parentClass);
            }
            // For OrderList extends ArrayList<Order>, the recursive call counts its own wrapper
            // and sets arrayLevel 2; the assignment below resets it to this call's count of 1, so
            // the subclass counts as a single wrapper.
            arrLevel++;
            CustomApiParam param = getPostParam(parent, element, varName, level, supcls, arrLevel, typeRef, parentClass);
            if (param != null) {
                param.setArrayLevel(arrLevel);
                return getCustomApiParamByType(param, cls);
            }
        }
        // Void and void, as in CustomApiResult<Void>, are leaves with no example.
        if (Void.class.equals(cls) || void.class.equals(cls)) {
            return getCustomApiParam(parent, element, varName, level, cls, parentClass);
        }
        // 基本类型或基本类型数组
        if (isBasicType(cls) || isGetBasicArray(cls)) {
            return getCustomApiParam(parent, element, varName, level, cls, parentClass);
        } else if (isArray(cls)) {
            // Arrays of maps, e.g. Map[] or HashMap[][], peel one dimension per call with arrLevel
            // + 1 and restamp with the array class; other arrays, e.g. Order[], recurse on the
            // component through getPostParam.
            if (isMapOrMapArray(cls)) {
                CustomApiParam param = getCustomApiParamByClass(parent, element, varName, level, cls.getComponentType(), ++arrLevel, typeRef, parentClass);
                return getCustomApiParamByType(param, cls);
            }
            CustomApiParam param = getPostParam(parent, element, varName, level, cls.getComponentType(), ++arrLevel, typeRef, parentClass);
            return getCustomApiParamByType(param, cls);
        } else {
            // Any other class is treated as a possible model: parseModelParam expands its fields
            // only when it carries @ApiModel and is within the reference limit, otherwise it stays
            // a leaf.
            CustomApiParam param = getCustomApiParam(parent, element, varName, level, cls, parentClass);
            parseModelParam(param, cls, level + 1, typeRef);
            if (param != null) {
                param.setArrayLevel(arrLevel);
                return param;
            }
            return null;
        }
    }

    private static CustomApiParam getCustomApiParamByMap(CustomApiParam parent, Annotation element, String varName,
                                                         int level, Type type, Type[] typeArguments, Map<Class<?>, Integer> typeRef, Class<?> cls) {
        CustomApiParam param = getCustomApiParam(parent, element, varName, level, type, cls);
        if (param == null) {
            return param;
        }
        if (typeArguments.length != 2) {
            return param;
        }
        Type keyType = typeArguments[0];
        CustomApiParam key = getPostParam(parent, element, "$key$", level + 1, keyType, 0, typeRef, cls);
        if (key != null) {
            key.setDesc(getDesc("$key$", keyType));
            param.addChild(key);
        }
        Type valueType = typeArguments[1];
        CustomApiParam value = getPostParam(parent, element, "$value$", level + 1, valueType, 0, typeRef, cls);
        if (value != null) {
            value.setDesc(getDesc("$value$", valueType));
            param.addChild(value);
        }
        param.setMap(true);
        return param;
    }

    private static void parseModelParam(CustomApiParam parent, Class<?> cls, int level, Map<Class<?>, Integer> typeRef) {
        if (cls.isAnnotationPresent(ApiModel.class) || cls.isAssignableFrom(ApiParam.class)) {
            Integer count = typeRef.get(cls);
            if (count != null && count >= MAX_REF_LEVEL) {
                return;
            }
            typeRef.put(cls, count == null ? 1 : count + 1);
        }
        // Map-typed models get Object-typed $key$ and $value$ placeholders and no field expansion.
        if (Map.class.isAssignableFrom(cls)) {
            parent.addChild(getCustomApiParam("$key$", level, Object.class));
            parent.addChild(getCustomApiParam("$value$", level, Object.class));
            parent.setMap(true);
            return;
        }
        ApiModel annotation = cls.getAnnotation(ApiModel.class);
        if (annotation == null) {
            return;
        }
        // Each field is described at this level from its own @ApiParam; cls is passed as the
        // declaring class so the parent's @ApiContents entries registered for it can override the
        // field's desc and example.
        Set<Field> fields = getFields(cls);
        for (Field field : fields) {
            // 每个字段使用引用计数的副本，限制模型的嵌套层级
            CustomApiParam childParam =
                getPostParam(parent, field.getAnnotation(ApiParam.class), field.getName(), level,
                    field.getGenericType(), 0, new HashMap<>(typeRef), cls);
            parent.addChild(childParam);
        }
    }

    public static Set<Field> getFields(Class<?> cls) {
        // Returns an empty set unless the class carries @ApiModel. Own @ApiParam fields come first
        // in declaration order, then those of each @ApiModel superclass in turn; inheritance stops
        // at the first superclass without @ApiModel, and serialVersionUID is always excluded.
        if (!cls.isAnnotationPresent(ApiModel.class)) {
            return Collections.emptySet();
        }
        // 保持属性声明顺序
        Field[] fields = cls.getDeclaredFields();
        Set<Field> set = new LinkedHashSet<>(fields.length);
        for (Field field : fields) {
            if (!"serialVersionUID".equals(field.getName())
                && field.isAnnotationPresent(ApiParam.class)) {
                set.add(field);
            }
        }
        Set<Field> superFields = getFields(cls.getSuperclass());
        for (Field field : superFields) {
            if ("serialVersionUID".equals(field.getName())) {
                continue;
            }
            if (field.isAnnotationPresent(ApiParam.class)) {
                set.add(field);
            }
        }
        return set;
    }

    private static CustomApiParam getCustomApiParam(CustomApiParam parent, AnnotatedElement element,
                                                    String varName, int level, Type type, Class<?> cls) {
        ApiParam annotation = element.getAnnotation(ApiParam.class);
        if (level != 1 && annotation == null) {
            return null;
        }
        return getCustomApiParam(parent, annotation, varName, level, type, cls);
    }

    private static CustomApiParam getCustomApiParam(CustomApiParam parent, Annotation annotation,
                                                    String varName, int level, Type type, Class<?> cls) {
        CustomApiParam customApiParam = getCustomApiParam(varName, level, type);
        if (annotation != null) {
            if (annotation instanceof ApiParam) {
                ApiParam apiParam = (ApiParam)annotation;
                customApiParam.setRequired(apiParam.required());
                customApiParam.setDesc(apiParam.value());
                customApiParam.setPosition(apiParam.position());
                // The path-variable flag is honoured only on top-level parameters.
                if (customApiParam.getLevel() == 1) {
                    customApiParam.setPathVariable(apiParam.isPathVariable());
                }
                // Map placeholders keep their generated example and skip the content lookup.
                if (!customApiParam.getParamName().equals("$key$") && !customApiParam.getParamName().equals("$value$")) {
                    CustomApiContent content = getCustomApiContent(parent, varName, cls);
                    String example = apiParam.example();
                    if (content != null) {
                        if (content.getDesc() != null) {
                            customApiParam.setDesc(content.getDesc());
                        }
                        if (content.getExample() != null) {
                            example = content.getExample();
                        }
                    }
                    LocaleString exampleML = AnnotationMulLangUtil.getLocaleString(example);
                    setExample(type, customApiParam, exampleML);
                }
                addApiContents(customApiParam, apiParam.contents());
            } else if (annotation instanceof ApiRequestBody) {
                ApiRequestBody apiRequestBody = (ApiRequestBody)annotation;
                addApiContents(customApiParam, apiRequestBody.contents());
            } else if (annotation instanceof ApiResponseBody) {
                ApiResponseBody apiResponseBody = (ApiResponseBody)annotation;
                addApiContents(customApiParam, apiResponseBody.contents());
            }
        }
        // An empty desc, whether from the annotation or from a content override, falls back to the
        // variable name.
        if (StringUtil.isEmpty(customApiParam.getDesc())) {
            customApiParam.setDesc(getDesc(varName, type));
        }
        return customApiParam;
    }

    private static void addApiContents(CustomApiParam customApiParam, ApiContents[] apiContents) {
        if (apiContents != null) {
            for (ApiContents contents : apiContents) {
                Class<?> implementation = contents.implementation();
                ApiContent[] contentArray = contents.value();
                if (implementation != null && contentArray != null) {
                    for (ApiContent content : contentArray) {
                        customApiParam.addModelContents(implementation, content.value(),
                            new CustomApiContent(content.desc(), content.example()));
                    }
                }
            }
        }
    }

    /**
     * Top-level params, which have no parent, and params with no declaring model class get no
     * override. Entries keyed by the exact declaring class win; otherwise the entries registered
     * under Void.class are used. The result is the entry for the field name, or null.
     */
    private static CustomApiContent getCustomApiContent(CustomApiParam parent, String varName, Class<?> cls) {
        if (parent == null || cls == null) {
            return null;
        }
        Map<String, CustomApiContent> contents;
        if (parent.getModelContents().containsKey(cls)) {
            contents = parent.getModelContents(cls);
        } else {
            contents = parent.getModelContents(Void.class);
        }
        if (contents == null || contents.isEmpty()) {
            return null;
        }
        return contents.get(varName);
    }

    /**
     * Defaults shared by all params: desc is the variable name, the example is generated from the
     * type, and exampleML holds that example serialized as JSON. The generated example may be
     * null, e.g. for models and maps.
     */
    private static CustomApiParam getCustomApiParam(String varName, int level, Type type) {
        CustomApiParam apiParam = new CustomApiParam();
        apiParam.setParamName(varName);
        apiParam.setLevel(level);
        apiParam.setDesc(getDesc(varName, type));
        apiParam.setParamType(getTypeName(type));
        Object example = getExample(type);
        apiParam.setExampleML(AnnotationMulLangUtil.getLocaleString(JacksonUtil.writeValueAsString(example)));
        apiParam.setExample(example);
        apiParam.setMulValue(isMulValueType(type));
        apiParam.setArray(isArray(type));
        return apiParam;
    }

    /**
     * Arrays of any kind and collections are multi-valued; maps are not.
     */
    private static boolean isMulValueType(Type type) {
        return isArray(type) || isCollection(type);
    }

    private static Pair<Boolean, Object> getExample(String example, Type type) {
        if (StringUtil.isEmpty(example)) {
            return new Pair<>(true, getExample(type));
        }
        try {
            Object exampleObj = JSON.parseObject(example, type);
            if ((type instanceof Class<?>) && ((Class<?>)type).isAnnotationPresent(ApiModel.class)) {
                return new Pair<>(false, JSON.parseObject(example));
            }
            return new Pair<>(false, exampleObj);
        } catch (Exception e) {
            LOG.warn(e);
            return new Pair<>(true, getExample(type));
        }
    }

    /**
     * Only classes, parameterized basic collections and generic basic arrays get an example, each
     * collection or array level wrapping a single element. List<String> gives a one-element list
     * of a 5-character string, List<int[]> a list holding a one-element list of an int;
     * List<Order> and maps give null.
     */
    private static Object getExample(Type type) {
        if (type instanceof Class<?>) {
            return getExampleByClass((Class<?>)type);
        } else if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType)type;
            Type[] arguments = parameterizedType.getActualTypeArguments();
            if (isPostBasicCollection(type)) {
                Object it = getExample(arguments[0]);
                if (!isExampleEmpty(it)) {
                    return Collections.singletonList(it);
                }
            }
        } else if (type instanceof GenericArrayType) {
            GenericArrayType genericArrayType = (GenericArrayType)type;
            Type componentType = genericArrayType.getGenericComponentType();
            if (isPostBasicArray(type)) {
                Object it = getExample(componentType);
                if (!isExampleEmpty(it)) {
                    return Collections.singletonList(it);
                }
            }
        }
        return null;
    }

    /**
     * Generates a random example per type, so output differs between calls. With RandomUtils'
     * exclusive upper bound: byte 1 to 126, short 1 to 32766, int 1 to 255, long the current
     * millis plus 1 to 99. double, float and BigDecimal are random values from 1 to 100 scaled to
     * 3, 2 and 4 decimals HALF_UP; Date is the current time as yyyy-MM-dd HH:mm:ss; boolean is
     * always false. Arrays give a one-element list; anything else, including BigInteger, gives
     * null.
     */
    private static Object getExampleByClass(Class<?> cls) {
        if (String.class.isAssignableFrom(cls)) {
            return RandomStringUtils.randomAlphanumeric(5);
        } else if (Date.class.isAssignableFrom(cls)) {
            return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(LocalDateTime.now());
        } else if (boolean.class.isAssignableFrom(cls) || Boolean.class.isAssignableFrom(cls)) {
            return Boolean.FALSE;
        } else if (byte.class.isAssignableFrom(cls) || Byte.class.isAssignableFrom(cls)) {
            return RandomUtils.nextInt(1, Byte.MAX_VALUE);
        } else if (char.class.isAssignableFrom(cls) || Character.class.isAssignableFrom(cls)) {
            return RandomStringUtils.randomAlphabetic(1);
        } else if (short.class.isAssignableFrom(cls) || Short.class.isAssignableFrom(cls)) {
            return RandomUtils.nextInt(1, Short.MAX_VALUE);
        } else if (int.class.isAssignableFrom(cls) || Integer.class.isAssignableFrom(cls)) {
            return RandomUtils.nextInt(1, 256);
        } else if (long.class.isAssignableFrom(cls) || Long.class.isAssignableFrom(cls)) {
            return System.currentTimeMillis() + RandomUtils.nextInt(1, 100);
        } else if (double.class.isAssignableFrom(cls) || Double.class.isAssignableFrom(cls)) {
            return NumberUtils.toScaledBigDecimal(RandomUtils.nextDouble(1, 100), 3, RoundingMode.HALF_UP);
        } else if (float.class.isAssignableFrom(cls) || Float.class.isAssignableFrom(cls)) {
            return NumberUtils.toScaledBigDecimal(RandomUtils.nextFloat(1, 100), 2, RoundingMode.HALF_UP);
        } else if (BigDecimal.class.isAssignableFrom(cls)) {
            return NumberUtils.toScaledBigDecimal(RandomUtils.nextDouble(1, 100), 4, RoundingMode.HALF_UP);
        } else if (cls.isArray()) {
            Object it = getExample(cls.getComponentType());
            if (!isExampleEmpty(it)) {
                return Collections.singletonList(it);
            }
        }
        return null;
    }

    private static boolean isExampleEmpty(Object example) {
        // Null or an empty string counts as no example, so callers neither wrap it into a list nor
        // use it in a collection example.
        return example == null || (example instanceof String && StringUtil.isEmpty(example.toString()));
    }

    private static String getDesc(String varName, Type type) {
        // Descriptions default to the variable name; the type is not consulted.
        return varName;
    }

    private static void checkGenericType(String varName, Type type) {
        // GET parameters of a raw Map or Collection class, e.g. List or ArrayList without type
        // arguments, are rejected; parameterized forms such as List<String> are not Class
        // instances and pass on to the basic-type check.
        if (!(type instanceof Class<?>)) {
            return;
        }
        Class<?> cls = (Class<?>)type;
        if (!Map.class.isAssignableFrom(cls) && !Collection.class.isAssignableFrom(cls)) {
            return;
        }
        throw new OpenApiException(ApiErrorCode.Data_Invalid,
            ResManager.loadKDString("参数 %1$s 的类型 %2$s 请设置具体泛型类型。", "CustomApiParseUtil_12", BOS_OPEN_SERVICE),
            varName, type.getTypeName());
    }

    /**
     * void is excluded first because ClassUtils.isPrimitiveOrWrapper counts void.class as
     * primitive. Basic means primitives and wrappers, String, BigDecimal, BigInteger, and Date
     * with its subclasses; other types such as enums are not basic.
     */
    private static boolean isBasicType(Type type) {
        if (!(type instanceof Class<?>)) {
            return false;
        }
        Class<?> cls = (Class<?>)type;
        if (void.class.equals(cls) || Void.class.equals(cls)) {
            return false;
        }
        // 基本类型
        if (ClassUtils.isPrimitiveOrWrapper(cls)) {
            return true;
        }
        // String
        if (String.class.equals(cls)) {
            return true;
        }
        // BigDecimal、BigInteger、Date
        if (BigDecimal.class.equals(cls) || BigInteger.class.equals(cls)
            || Date.class.isAssignableFrom(cls)) {
            return true;
        }
        return false;
    }

    /**
     * Unwraps parameterized raw types, generic-array components and class-array components until a
     * class remains; Map<String, Order>[][] and HashMap[] are both true.
     */
    private static boolean isMapOrMapArray(Type type) {
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType)type;
            Type rawType = parameterizedType.getRawType();
            return isMapOrMapArray(rawType);
        } else if (type instanceof GenericArrayType) {
            GenericArrayType genericArrayType = (GenericArrayType)type;
            Type componentType = genericArrayType.getGenericComponentType();
            return isMapOrMapArray(componentType);
        } else if (type instanceof Class<?>) {
            Class<?> cls = (Class<?>)type;
            if (cls.isArray()) {
                return isMapOrMapArray(cls.getComponentType());
            }
            return Map.class.isAssignableFrom(cls);
        }
        return false;
    }

    /**
     * Unlike isMapOrMapArray, array classes are not unwrapped: HashMap[] is false, while the
     * generic array Map<String, Order>[] is true.
     */
    private static boolean isMap(Type type) {
        if (type instanceof Class<?>) {
            Class<?> cls = (Class<?>)type;
            return Map.class.isAssignableFrom(cls);
        } else if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType)type;
            Type rawType = parameterizedType.getRawType();
            return isMap(rawType);
        } else if (type instanceof GenericArrayType) {
            GenericArrayType genericArrayType = (GenericArrayType)type;
            Type componentType = genericArrayType.getGenericComponentType();
            return isMap(componentType);
        }
        return false;
    }

    /**
     * Arrays and wildcards are not collections; a parameterized type counts only when its raw type
     * is a class assignable to Collection.
     */
    private static boolean isCollection(Type type) {
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType)type;
            Type rawType = parameterizedType.getRawType();
            if (rawType instanceof Class<?>) {
                return Collection.class.isAssignableFrom((Class<?>)rawType);
            }
        } else if (type instanceof Class<?>) {
            Class<?> cls = (Class<?>)type;
            return Collection.class.isAssignableFrom(cls);
        }
        return false;
    }

    /**
     * Extends the basic-collection test to collections of one-dimensional basic arrays, e.g.
     * List<int[]> or Set<String[]>; List<int[][]> and List<Order> are not basic.
     */
    private static boolean isPostBasicCollection(Type type) {
        if (isGetBasicCollection(type)) {
            return true;
        }
        if (!(type instanceof ParameterizedType)) {
            return false;
        }
        ParameterizedType parameterizedType = (ParameterizedType)type;
        Type[] typeArguments = parameterizedType.getActualTypeArguments();
        if (typeArguments != null && typeArguments.length == 1) {
            Type typeArgument = typeArguments[0];
            if (!(typeArgument instanceof Class)) {
                return false;
            }
            Class<?> cls = (Class<?>)typeArgument;
            if (isGetBasicArray(cls)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * A collection whose single type argument is a basic class, e.g. List<String> or Set<Long>.
     * Callers must pass a ParameterizedType whenever the type is a collection, since a type
     * passing isCollection is then cast to ParameterizedType.
     */
    public static boolean isGetBasicCollection(Type type) {
        if (!isCollection(type)) {
            return false;
        }
        ParameterizedType parameterizedType = (ParameterizedType)type;
        Type[] typeArguments = parameterizedType.getActualTypeArguments();
        if (typeArguments != null && typeArguments.length == 1) {
            Type typeArgument = typeArguments[0];
            if (!(typeArgument instanceof Class)) {
                return false;
            }
            Class<?> cls = (Class<?>)typeArgument;
            if (isBasicType(cls)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Array classes and every GenericArrayType count as arrays; collections do not.
     */
    private static boolean isArray(Type type) {
        if (type instanceof Class) {
            return ((Class<?>)type).isArray();
        } else if (type instanceof GenericArrayType) {
            return true;
        }
        return false;
    }

    /**
     * Basic array in the wider POST sense: any depth of arrays ending in a basic type or a basic
     * collection. String[][] recurses to String[] and is true, List<String>[] is true, Order[] is
     * false. A non-array class has a null component, which fails every instanceof test and returns
     * false.
     */
    private static boolean isPostBasicArray(Type type) {
        if (isGetBasicArray(type)) {
            return true;
        }
        if (type instanceof GenericArrayType) {
            GenericArrayType genericArrayType = (GenericArrayType)type;
            Type componentType = genericArrayType.getGenericComponentType();
            if (isBasicType(componentType)) {
                return true;
            }
            if (isPostBasicArray(componentType)) {
                return true;
            }
            if (isPostBasicCollection(componentType)) {
                return true;
            }
        } else if (type instanceof Class<?>) {
            Class<?> cls = (Class<?>)type;
            return isPostBasicArray(cls.getComponentType());
        }
        return false;
    }

    public static boolean isGetBasicArray(Type type) {
        if (!(type instanceof Class<?>)) {
            return false;
        }
        Class<?> cls = (Class<?>)type;
        if (!isArray(cls)) {
            return false;
        }
        // 多维数组
        if (cls.getName().startsWith("[[")) {
            return false;
        }
        Class<?> componentType = cls.getComponentType();
        return isBasicType(componentType);
    }

    /**
     * GET accepts basic classes, one-dimensional basic arrays and parameterized collections of a
     * basic type; generic arrays, wildcards and every other Type kind throw errorMsg directly.
     */
    private static void checkGetBasicType(Type type, String errorMsg) {
        if (type instanceof ParameterizedType) {
            checkBasicType(() -> checkGetBasicType((ParameterizedType)type), errorMsg);
        } else if (type instanceof Class<?>) {
            checkBasicType(() -> checkGetBasicType((Class<?>)type), errorMsg);
        } else {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, errorMsg);
        }
    }

    private static void checkBasicType(Supplier<Boolean> supplier, String errorMsg) {
        if (!supplier.get()) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, errorMsg);
        }
    }

    private static boolean checkGetBasicType(ParameterizedType parameterizedType) {
        if (isGetBasicCollection(parameterizedType)) {
            return true;
        }
        return false;
    }

    private static boolean checkGetBasicType(Class<?> cls) {
        return isBasicType(cls) || isGetBasicArray(cls);
    }

    public static Class<?> forNameClass(String className) {
        // Loads or reuses the class through CustomApiCacheUtil.getOrRegister, then requires
        // @ApiController with a non-empty value; every public entry point passes through here, so
        // classes without it can never be described.
        Class<?> cls = CustomApiCacheUtil.getOrRegister(className);
        ApiController apiController = cls.getAnnotation(ApiController.class);
        if (apiController == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                ResManager.loadKDString("%1$s 未设置注解 %2$s。", "CustomApiParseUtil_13", BOS_OPEN_SERVICE),
                className, ApiController.class.getName());
        }
        if (StringUtil.isEmpty(apiController.value())) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                ResManager.loadKDString("%1$s 的注解 %2$s 属性 value 不能为空。", "CustomApiParseUtil_14", BOS_OPEN_SERVICE),
                className, ApiController.class.getSimpleName());
        }
        return cls;
    }

    public static Method getMethod(Class<?> clazz, String methodName) {
        // Searches only declared methods with a GET or POST mapping, comparing against the trimmed
        // name so surrounding spaces in methodName are ignored. No match and several overloaded
        // matches are both errors, so the returned method is unique by name.
        Set<Method> methodSet = getMethodAnno(clazz);
        List<Method> methodList = methodSet.stream()
            .filter(it -> it.getName().equals(methodName.trim()))
            .collect(Collectors.toList());
        if (methodList.isEmpty()) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                ResManager.loadKDString("类 %1$s 中未找到方法 %2$s，或方法未标记注解 %3$s 或 %4$s。 ",
                    "CustomApiParseUtil_15", BOS_OPEN_SERVICE),
                clazz.getName(), methodName,
                ApiGetMapping.class.getName(), ApiPostMapping.class.getName());
        }
        if (methodList.size() != 1) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                ResManager.loadKDString("类 %1$s 中找到多个同名方法 %2$s", "CustomApiParseUtil_16", BOS_OPEN_SERVICE),
                clazz.getName(), methodName);
        }
        return methodList.get(0);
    }

    private static Set<Method> getAllMethods(Class<?> clazz) {
        // Counts names among the mapped methods; every name occurring more than once, e.g. two
        // overloads of query, is reported together in one error.
        Set<Method> methodSet = getMethodAnno(clazz);
        Map<String, Long> map =
            methodSet.stream().map(Method::getName).collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        Set<String> set = map.entrySet().stream()
            .filter(it -> it.getValue() > 1)
            .map(Map.Entry::getKey)
            .collect(Collectors.toSet());
        if (!set.isEmpty()) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                ResManager.loadKDString("类 %1$s 中存在重复的方法名 %2$s。", "CustomApiParseUtil_17",
                    BOS_OPEN_SERVICE), clazz.getName(), Arrays.toString(set.toArray()));
        }
        return methodSet;
    }

    private static Set<Method> getMethodAnno(Class<?> clazz) {
        // Only methods declared on the class itself are considered, so mapped methods inherited
        // from a superclass are not endpoints here. The LinkedHashSet keeps the order
        // getDeclaredMethods returned, which the platform does not specify. A class with no mapped
        // method is an error for getMethod and getAllMethods alike.
        Method[] methods = clazz.getDeclaredMethods();
        Set<Method> methodSet = new LinkedHashSet<>(methods.length);
        for (Method method : methods) {
            if (method.isAnnotationPresent(ApiGetMapping.class) || method.isAnnotationPresent(ApiPostMapping.class)) {
                methodSet.add(method);
            }
        }
        if (methodSet.isEmpty()) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                ResManager.loadKDString("类 %1$s 中未找到方法标记注解 %2$s 或 %3$s。", "CustomApiParseUtil_18",
                    BOS_OPEN_SERVICE), clazz.getName(), ApiGetMapping.class.getName(),
                ApiPostMapping.class.getName());
        }
        return methodSet;
    }

    public static List<String> getVarNameList(Class<?> clazz, Method method) {
        // Resolves names in order: methodParamNames on the mapping, which must match the parameter
        // count, then names from CachedParameterNameDiscoverer. Discovered names must also match
        // the count; when none are available for a method with parameters, e.g. two parameters and
        // a null result, the error suggests setting methodParamNames. The returned list is indexed
        // in step with Method.getParameters().
        ApiGetMapping apiGetMapping = method.getAnnotation(ApiGetMapping.class);
        ApiPostMapping apiPostMapping = method.getAnnotation(ApiPostMapping.class);
        checkMethodMapping(clazz, method, apiGetMapping, apiPostMapping);

        String mappingName;
        List<String> paramNameList;
        if (apiGetMapping != null) {
            List<String> annotatedNameList =
                getParamName(method, apiGetMapping.methodParamNames(), ApiGetMapping.class);
            if (annotatedNameList != null) {
                return annotatedNameList;
            }
            mappingName = ApiGetMapping.class.getName();
        } else {
            paramNameList = getParamName(method, apiPostMapping.methodParamNames(), ApiPostMapping.class);
            if (paramNameList != null) {
                return paramNameList;
            }
            mappingName = ApiPostMapping.class.getName();
        }
        // 注解未定义方法参数名称
        String[] names = CachedParameterNameDiscoverer.INSTANCE.getParameterNames(method);
        if (names == null || names.length == 0) {
            paramNameList = Collections.emptyList();
        } else {
            paramNameList = Arrays.asList(names);
        }
        if (method.getParameterCount() != paramNameList.size()) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                ResManager.loadKDString("获取方法 %1$s 的参数名称失败，可能原因是编译时进行了代码混淆处理等，可通过注解 %2$s 中 "
                        + "methodParamNames 属性设置方法参数名。",
                    "CustomApiParseUtil_22", BOS_OPEN_SERVICE), method.getName(), mappingName);
        }
        return paramNameList;
    }

    @Nullable
    private static List<String> getParamName(Method method, String[] methodParamNames, Class<?> cls) {
        if (CollectionUtil.isNotEmpty(methodParamNames)) {
            if (method.getParameterCount() != methodParamNames.length) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("方法 %1$s 的注解 %2$s 中 methodParamNames 参数个数和方法实际参数个数不匹配。",
                        "CustomApiParseUtil_23", BOS_OPEN_SERVICE), method.getName(), cls.getName());
            }
            return Arrays.asList(methodParamNames);
        }
        return null;
    }


}
