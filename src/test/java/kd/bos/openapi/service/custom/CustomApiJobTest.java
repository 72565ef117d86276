package kd.bos.openapi.service.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.junit.jupiter.api.Test;

import kd.bos.openapi.api.params.ApiCustomParam;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.base.custom.info.CustomApiInfo;
import kd.bos.openapi.base.custom.info.CustomApiParam;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.HttpMethod;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.custom.demo.CustomDemo2Model;

/**
 * The custom API job through SpringUtil and CustomApiParseUtil. Controller copies the demo's
 * getCustomTest (CustomDemoTestController does not compile yet) and adds a method that throws.
 */
class CustomApiJobTest {

    @ApiController("dev")
    @ApiMapping("/openapi/test2")
    public static class Controller {

        @ApiPostMapping(value = "/getCustomTest", desc = "获取Model数据")
        public CustomApiResult<CustomDemo2Model> getCustomTest(@Valid @NotNull @ApiParam("model参数") CustomDemo2Model model) {
            model.setName("DemoUser1-1");
            return CustomApiResult.success(model);
        }

        @ApiPostMapping("getExceptionTest")
        public CustomApiResult<String> getExceptionTest(@ApiParam("异常信息") String message) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, message);
        }
    }

    private static ApiServiceData<Object> invoke(String method, Map<String, Object> methodParam) {
        ApiCustomParam param = new ApiCustomParam();
        param.setClassName(Controller.class.getName());
        param.setMethodName(method);
        param.setHttpMethod(HttpMethod.POST.getCode());
        param.setMethodParam(methodParam);
        return SpringUtil.invoke(param);
    }

    @Test
    void modelComesBackWithTheNameTheControllerSets() {
        Map<String, Object> model = new HashMap<>();
        model.put("balance", 0);
        model.put("name", "x");
        ApiServiceData<Object> data = invoke("getCustomTest", new HashMap<>(Map.of("model", model)));
        assertTrue(data.isStatus());
        assertEquals("DemoUser1-1", ((CustomDemo2Model) data.getResponse().getData()).getName());
    }

    @Test
    void missingRequiredModelAnswersWithTheValidationError() {
        ApiServiceData<Object> data = invoke("getCustomTest", new HashMap<>());
        assertFalse(data.isStatus());
        assertEquals(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), data.getErrorCode());
        assertTrue(data.getMessage().contains("model"), data.getMessage());
    }

    @Test
    void controllerOpenApiExceptionKeepsItsCode() {
        OpenApiException e = assertThrows(OpenApiException.class,
                () -> invoke("getExceptionTest", new HashMap<>(Map.of("message", "bad"))));
        assertSame(ApiErrorCode.Data_Invalid, e.getApiErrorCode());
        assertEquals("bad", e.getMessage());
    }

    @Test
    void describesUrlMethodAndParameterTree() {
        CustomApiInfo info = CustomApiParseUtil.getCustomApiInfo(Controller.class.getName(), "getCustomTest");
        assertEquals("/openapi/test2/getCustomTest", info.getUrl());
        assertEquals(HttpMethod.POST, info.getHttpMethod());
        CustomApiParam model = info.getRequest().get(0);
        assertEquals("model", model.getParamName());
        assertEquals(List.of("balance", "date2", "name"),
                model.getChildList().stream().map(CustomApiParam::getParamName).collect(Collectors.toList()));
        assertNotNull(info.getResponse().stream().filter(p -> "data".equals(p.getParamName())).findFirst()
                .orElseThrow().getChildList());
    }
}
