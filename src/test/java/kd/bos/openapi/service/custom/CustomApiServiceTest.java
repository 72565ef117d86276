/*
 * Calls the demo controller's custom APIs by URL through OpenApiSdkUtil.invokeOpenApi, with the
 * gateway started once, and checks the results, headers, HTTP status, thread context and error
 * handling they produce. Further tests reach the service directly: a failing AbstractApiService,
 * the static description of a controller method, and the plugin checks of the CustomApiService
 * from ServiceFactory. A failed validation comes back as a result with status false, while an
 * OpenApiException from the controller or an unknown URL is thrown to the caller.
 */
package kd.bos.openapi.service.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONException;

import kd.bos.gateway.Gateway;
import kd.bos.openapi.api.CustomApiService;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.api.params.ApiCustomParam;
import kd.bos.openapi.api.plugin.ApiQueryPlugin;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.base.custom.info.CustomApiInfo;
import kd.bos.openapi.base.custom.info.CustomApiParam;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.HttpMethod;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.openapi.service.AbstractApiService;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.openapi.service.custom.demo.CustomDemo2Model;
import kd.bos.openapi.service.custom.demo.CustomDemoTestController;
import kd.bos.service.ServiceFactory;

/**
 * The custom API job on the demo controller, called by URL as the gateway calls it, and the host
 * calls of CustomApiService.
 */
class CustomApiServiceTest {

    private static final String DEMO = "/v2/open/openapi/test2/";

    /** A query plugin, for the plugin checks. */
    public static class QueryPlugin implements ApiQueryPlugin {
    }

    @BeforeAll
    static void init() {
        Gateway.init();
    }

    private static OpenApiResult call(String method, Map<String, Object> data) {
        // Each method name is appended to the demo URL base, and an empty header map is sent.
        return (OpenApiResult) OpenApiSdkUtil.invokeOpenApi(DEMO + method, data, new HashMap<>());
    }

    @Test
    void modelComesBackWithTheNameTheControllerSets() {
        // The controller replaces the given name x with one starting DemoUser1-.
        OpenApiResult result = call("getCustomTest", Map.of("model", Map.of("balance", 0, "name", "x")));
        assertTrue(result.isStatus());
        assertTrue(((CustomDemo2Model) result.getData()).getName().startsWith("DemoUser1-"));
    }

    @Test
    void missingRequiredModelAnswersWithTheValidationError() {
        // Without the model parameter the call still returns: status false, the bad-request status
        // code as error code, and a message naming model.
        OpenApiResult result = call("getCustomTest", Map.of());
        assertFalse(result.isStatus());
        assertEquals(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), result.getErrorCode());
        assertTrue(result.getMessage().contains("model"), result.getMessage());
    }

    @Test
    void headersAndHttpStatusTheControllerSetsReachTheCaller() {
        OpenApiResult result = (OpenApiResult) OpenApiSdkUtil.invokeOpenApi(DEMO + "getStringTest", Map.of("name", "Ann"),
                Map.of("accessToken", "abcdefghijklmnopqrstuvwxyz123"));
        // The 29-character token comes back in a response header as its first 20 characters
        // between Token*** and ***.
        assertEquals("Token***abcdefghijklmnopqrst***", result.getResponse().getResponseHeaders().get("X-MyToken"));
        assertEquals(200, result.getResponse().getHttpStatus());
        result = call("uploadFile", Map.of("billNo", "B7"));
        // uploadFile sets its own error code and an HTTP status of 406 on the response.
        assertEquals("900101", result.getErrorCode());
        assertEquals(406, result.getResponse().getHttpStatus());
    }

    @Test
    void controllerCallsAnotherApiInProcessAndTheCallersContextComesBack() {
        ServiceApiContext<Object, Object> outer = new ServiceApiContext<>(new OpenApiRequest<>(), new OpenApiResponse<>());
        // The outer context is current on this thread before the nested call, which must restore
        // it afterwards rather than clear it.
        ServiceApiContext.set(outer);
        try {
            OpenApiResult result = call("testOpenApiSdkUtil", Map.of("name", "bob"));
            assertEquals("YourName:bob,header(X-Name):demouser-header-sdkUtil", result.getData());
            assertSame(outer, ServiceApiContext.getContext());
        } finally {
            // Closed in finally so the outer context does not stay on the thread for later tests.
            ServiceApiContext.close();
        }
    }

    @Test
    void controllerOpenApiExceptionAndUnknownUrlAreErrors() {
        OpenApiException e = assertThrows(OpenApiException.class,
                () -> call("getExceptionTest", Map.of("throwException", true, "message", "bad")));
        // The controller's exception reaches the caller with its error code and message unchanged.
        assertSame(ApiErrorCode.Data_Invalid, e.getApiErrorCode());
        assertEquals("bad", e.getMessage());
        e = assertThrows(OpenApiException.class, () -> OpenApiSdkUtil.invokeOpenApi("/v2/open/none", Map.of(), Map.of()));
        assertSame(ApiErrorCode.HTTP_BAD_REQUEST, e.getApiErrorCode());
    }

    @Test
    void jsonErrorOfAServiceBecomesBadRequest() {
        // A service whose doExecute always throws fastjson's JSONException.
        AbstractApiService<ApiCustomParam, Object> service = new AbstractApiService<>() {
            @Override
            public ApiServiceData<Object> doExecute(ApiCustomParam param) {
                throw new JSONException("syntax error");
            }
        };
        ApiCustomParam param = new ApiCustomParam();
        // executeService is given a request object to work with.
        param.setRequest(new OpenApiRequest<>());
        OpenApiException e = assertThrows(OpenApiException.class, () -> service.executeService(param));
        assertSame(ApiErrorCode.HTTP_BAD_REQUEST, e.getApiErrorCode());
        // The JSON error becomes bad request, and no context is left on the thread after the
        // failure.
        assertNull(ServiceApiContext.getContext());
    }

    @Test
    void describesUrlMethodAndParameterTree() {
        CustomApiInfo info = CustomApiServiceImpl.getCustomApiInfo(CustomDemoTestController.class.getName(), "getCustomTest");
        // The described URL lacks the /v2/open part that callers put in front of it.
        assertEquals("/openapi/test2/getCustomTest", info.getUrl());
        assertEquals(HttpMethod.POST, info.getHttpMethod());
        CustomApiParam model = info.getRequest().get(0);
        assertEquals("model", model.getParamName());
        // The model's children are listed as balance, date2 and name, in that order.
        assertEquals(List.of("balance", "date2", "name"),
                model.getChildList().stream().map(CustomApiParam::getParamName).collect(Collectors.toList()));
    }

    @Test
    void pluginChecksTellWhichInterfacesAClassImplements() {
        CustomApiService service = ServiceFactory.getService(CustomApiService.class);
        Map<Class<?>, Boolean> result = service.getApiPluginResult("query", QueryPlugin.class.getName());
        // The map tells, for each plugin interface, whether the class implements it.
        assertTrue(result.get(ApiQueryPlugin.class));
        assertTrue(service.getPluginInstance(QueryPlugin.class.getName()) instanceof QueryPlugin);
        // The controller class is refused as a plugin instance with Data_Invalid.
        OpenApiException e = assertThrows(OpenApiException.class,
                () -> service.getPluginInstance(CustomDemoTestController.class.getName()));
        assertSame(ApiErrorCode.Data_Invalid, e.getApiErrorCode());
    }
}
