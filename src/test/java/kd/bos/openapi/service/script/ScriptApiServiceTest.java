/*
 * Calls a script API and a query whose filter is an expression on the request, both through
 * OpenApiSdkUtil.invokeOpenApi after Gateway.init. The tests check the response the script
 * computes, the exception a failing script raises, and the rows the query returns.
 */
package kd.bos.openapi.service.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.gateway.Gateway;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;

/**
 * The script API job on the demo record /v2/open/script/sum, and a query whose filter constant is
 * an expression on the request, called by URL as the gateway calls them.
 */
class ScriptApiServiceTest {

    private static final String URL = "/v2/open/script/sum";

    @BeforeAll
    static void init() {
        Gateway.init();
    }

    @Test
    void scriptComputesTheResponseWhichHoldsOnlyTheResponseRows() {
        // For nums 1, 2, 3 and 10, the sum is 16.0, the count is 4, the max is 10.0 and the min is
        // 1.0. The sums and extremes come back as doubles, while the count is an integer. The data
        // equals exactly this map, so it holds no other keys.
        OpenApiResult result = (OpenApiResult) OpenApiSdkUtil.invokeOpenApi(URL, Map.of("nums", List.of(1, 2, 3, 10)), new HashMap<>());
        assertTrue(result.isStatus());
        assertEquals(Map.of("sum", 16.0, "count", 4, "stat", Map.of("max", 10.0, "min", 1.0)), result.getData());
    }

    @Test
    void failingScriptIsAnError() {
        // The body uses the key "numbers" instead of "nums", so the script fails. The failure is
        // thrown, not returned as a failed result, and its message carries the script's TypeError.
        OpenApiException e = assertThrows(OpenApiException.class,
                () -> OpenApiSdkUtil.invokeOpenApi(URL, Map.of("numbers", List.of(1)), new HashMap<>()));
        assertTrue(e.getMessage().contains("TypeError"), e.getMessage());
    }

    @Test
    void queryFiltersByTheValueAnExpressionComputesFromTheRequest() {
        // The request value "no" = 2 feeds the filter expression, which selects only PO-Q002
        // within a page of 10.
        OpenApiResult result = (OpenApiResult) OpenApiSdkUtil.invokeOpenApi("/v2/demo/demo_order/querybyexpr",
                Map.of("data", Map.of("no", "2"), "pageSize", 10), new HashMap<>());
        assertEquals(List.of(Map.of("number", "PO-Q002")), ((ApiQueryResult) result.getData()).getRows());
    }
}
