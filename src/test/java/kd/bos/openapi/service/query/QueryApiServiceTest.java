/*
 * Runs query APIs on the demo records by URL through the SDK entry, with the gateway started once,
 * and checks what the query job makes of a request: which filter rows survive, the page and total
 * count, the row shape and the row limit. query puts the filter values under data beside pageNo
 * and pageSize and unwraps the ApiQueryResult; values and entries read one column and the nested
 * entry rows of a result row.
 */
package kd.bos.openapi.service.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.gateway.Gateway;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;

/**
 * The query API job on the demo records (stubs/resources/demo/*_query.json), called by URL as the
 * gateway calls it: filter rows bound to the request, the page, the total and the response shape.
 */
class QueryApiServiceTest {

    private static final String ORDERS = "/v2/demo/demo_order/query";

    @BeforeAll
    static void init() {
        Gateway.init();
    }

    /**
     * Filter values are keyed by the API's parameter names, such as billno, status and goods.
     */
    private static ApiQueryResult query(String url, Map<String, Object> filter, int pageNo, int pageSize, Map<String, String> headers) {
        Map<String, Object> body = new HashMap<>();
        body.put("data", filter);
        body.put("pageNo", pageNo);
        body.put("pageSize", pageSize);
        return (ApiQueryResult) ((OpenApiResult) OpenApiSdkUtil.invokeOpenApi(url, body, headers)).getData();
    }

    private static List<Object> values(ApiQueryResult result, String name) {
        return result.getRows().stream().map(row -> row.get(name)).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> entries(Map<String, Object> row) {
        return (List<Map<String, Object>>) row.get("entries");
    }

    @Test
    void pageOfMatchingRowsWithTotalShapedByResponseRows() {
        ApiQueryResult result = query(ORDERS, Map.of("billno", "PO-Q"), 2, 3, new HashMap<>());
        // Four bills match; page 2 with size 3 holds only the fourth, so it is also the last page.
        assertEquals(4, result.getTotalCount());
        assertEquals(List.of("PO-Q004"), values(result, "number"));
        assertTrue(result.isLastPage());
        Map<String, Object> row = result.getRows().get(0);
        // Keys keep the order of the response rows, with the supplier's number and name flattened
        // onto the bill row and entry rows nested under entries.
        assertEquals(List.of("number", "status", "supplierNumber", "supplierName", "entries"), List.copyOf(row.keySet()));
        assertEquals("S-Q03", row.get("supplierNumber"));
        assertEquals("北京供应商", row.get("supplierName"));
        assertEquals(List.of("goods", "qty"), List.copyOf(entries(row).get(0).keySet()));
    }

    @Test
    void starDropsItsRowAndItsClosingBracketMovesUp() {
        // billno AND (billstatus = B OR goods = *): the ")" of the dropped goods row goes onto the status row
        ApiQueryResult result = query(ORDERS, Map.of("billno", "PO-Q", "status", "B", "goods", "*"), 1, 10, new HashMap<>());
        // Of the four PO-Q bills, only PO-Q004 is expected back.
        assertEquals(List.of("PO-Q004"), values(result, "number"));
    }

    @Test
    void entryFieldFilterLoadsThePageByIdsWithTheMatchingEntryRows() {
        // the status row (default "*") is dropped and its "(" carried down onto the goods row
        ApiQueryResult result = query(ORDERS, Map.of("billno", "PO-Q", "goods", "apple"), 1, 10, new HashMap<>());
        assertEquals(List.of("PO-Q001", "PO-Q002"), values(result, "number"));
        // The total counts matching bills, not matching entry rows.
        assertEquals(2, result.getTotalCount());
        // Each bill carries only its entry rows that match the filter.
        assertEquals(List.of("apple"), entries(result.getRows().get(0)).stream().map(e -> e.get("goods")).collect(Collectors.toList()));
    }

    @Test
    void constantExpressionGivesTheValuesAndTheQueryIdHeaderAddsTheId() {
        // No filter values are sent; the X-OpenApi-QueryId header adds an id column to each row.
        ApiQueryResult result = query("/v2/demo/bd_supplier/query", Map.of(), 1, 10, Map.of("X-OpenApi-QueryId", "true"));
        assertEquals(List.of("S-Q01", "S-Q02"), values(result, "number"));
        assertEquals(List.of(1200001L, 1200002L), values(result, "id"));
        // The org value comes from a constant in the API's field expression, not from a stored
        // field.
        assertEquals("00", result.getRows().get(0).get("org"));
    }

    @Test
    void variableWithoutValueOrDefaultIsRefused() {
        OpenApiException e = assertThrows(OpenApiException.class, () -> query(ORDERS, Map.of("goods", "apple"), 1, 10, new HashMap<>()));
        // goods has a value but billno has neither a value nor a default, so the query is refused
        // before it runs.
        assertEquals("参数【billno】的值不能为空。", e.getMessage());
    }

    @Test
    void rowLimitStopsQueriesThatReadMoreRows() {
        // A limit of 1 row read: the plain query reads four bills and the apple query two, so both
        // fail, while the banana query reads one and passes.
        System.setProperty("openapi.query.rows.limit", "1");
        try {
            assertThrows(KDBizException.class, () -> query(ORDERS, Map.of("billno", "PO-Q"), 1, 2, new HashMap<>()));
            assertThrows(KDBizException.class, () -> query(ORDERS, Map.of("billno", "PO-Q", "goods", "apple"), 1, 2, new HashMap<>()));
            assertEquals(1, query(ORDERS, Map.of("billno", "PO-Q", "goods", "banana"), 1, 2, new HashMap<>()).getRows().size());
        } finally {
            // Cleared in finally so the limit does not reach other tests.
            System.clearProperty("openapi.query.rows.limit");
        }
    }
}
