/*
 * Calls the delete, submit, audit, unaudit and generic operate APIs by URL /v2/demo/<form>/<op>,
 * the same way the gateway does, with a billno filter that may be a single number or a list. Each
 * call reports one BaseFilterItemData per matched bill, and the tests then read billstatus back
 * from demo_order. On the hold form, HoldValidator fails every bill when the request's option
 * variables contain "hold". One test caps the bill count with a system property and clears it in a
 * finally block so the cap does not reach other tests.
 */
package kd.bos.openapi.service.statusconvert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.gateway.Gateway;
import kd.bos.openapi.api.result.BaseFilterItemData;
import kd.bos.openapi.api.result.BaseFilterResult;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The delete and status operation APIs on the demo bills PO-S8-* (stubs/resources/demo/*_delete_status.json),
 * called by URL as the gateway calls them: the bills the filter matches, one item per bill.
 */
class FilterOperationApiTest {

    @BeforeAll
    static void init() {
        Gateway.init();
    }

    /**
     * An operation validator of the test form demo_order_hold: holds every bill back when the
     * operation's option names a hold reason.
     */
    public static class HoldValidator implements BiConsumer<DynamicObject, OperateOption> {
        /**
         * Throws a KDBizException carrying the "hold" option value, so the bill fails with that
         * value as its error; bills pass when the option is absent.
         */
        @Override
        public void accept(DynamicObject bill, OperateOption option) {
            if (option.getVariableValue("hold") != null) {
                throw new KDBizException(option.getVariableValue("hold"));
            }
        }
    }

    private static OpenApiResult call(String op, Object billno, Map<String, Object> body) {
        // billno may be a String or a list, and it becomes the "data" filter. The body is changed
        // in place, so callers pass a mutable HashMap.
        body.put("data", Map.of("billno", billno));
        return (OpenApiResult) OpenApiSdkUtil.invokeOpenApi("/v2/demo/" + op, body, new HashMap<>());
    }

    private static List<BaseFilterItemData> items(OpenApiResult result) {
        return ((BaseFilterResult) result.getData()).getResult();
    }

    private static String status(String billno) {
        DynamicObject bill = QueryServiceHelper.queryOne("demo_order", "billstatus", new QFilter[] {new QFilter("billno", "=", billno)});
        // Returns null when no bill has this number, which is how the tests detect a deleted bill.
        return bill == null ? null : bill.getString("billstatus");
    }

    @Test
    void deleteRemovesTheMatchedBillsWithOneItemEachAndThenFindsNone() {
        List<String> bills = List.of("PO-S8-D01", "PO-S8-D02");
        OpenApiResult result = call("demo_order/delete", bills, new HashMap<>());
        assertTrue(result.isStatus());
        // Items come back in bill order, with numbers and with ids as strings.
        assertEquals(bills, items(result).stream().map(BaseFilterItemData::getNumber).collect(Collectors.toList()));
        assertEquals(List.of("1300011", "1300012"), items(result).stream().map(BaseFilterItemData::getId).collect(Collectors.toList()));
        assertEquals(null, status("PO-S8-D01"));
        // A second delete of the same bills matches nothing and throws, with a message that names
        // the filter.
        OpenApiException e = assertThrows(OpenApiException.class, () -> call("demo_order/delete", bills, new HashMap<>()));
        assertEquals("未查找到需要delete的数据，过滤条件为[billno in ('PO-S8-D01','PO-S8-D02')]", e.getMessage());
    }

    @Test
    void submitAuditAndUnauditMoveTheStatusOfEachBill() {
        List<String> bills = List.of("PO-S8-S01", "PO-S8-S02");
        // Each step starts from the status the previous step left: submit gives B, audit gives C,
        // unaudit returns to A. Reordering the steps would break the later ones.
        for (String[] step : new String[][] {{"submit", "B"}, {"audit", "C"}, {"unaudit", "A"}}) {
            OpenApiResult result = call("demo_order/" + step[0], bills, new HashMap<>());
            assertTrue(result.isStatus());
            assertEquals(2, ((BaseFilterResult) result.getData()).getSuccessCount());
            assertEquals(step[1], status("PO-S8-S01"));
            assertEquals(step[1], status("PO-S8-S02"));
        }
    }

    @Test
    void auditOfSubmittedAndDraftBillsFailsTheDraftWithItsMessage() {
        // Of the two bills, the first is audited and the second fails, reported as error code 1001
        // with the failing bill's message. The first bill's item has no errors and its status
        // really becomes C, while the second stays A.
        OpenApiResult result = call("demo_order/audit", List.of("PO-S8-M01", "PO-S8-M02"), new HashMap<>());
        assertFalse(result.isStatus());
        assertEquals("1001", result.getErrorCode());
        assertEquals("状态为“暂存”的数据不能审核。", result.getMessage());
        List<BaseFilterItemData> items = items(result);
        assertTrue(items.get(0).isBillStatus());
        assertEquals(List.of(), items.get(0).getErrors());
        assertFalse(items.get(1).isBillStatus());
        assertEquals("PO-S8-M02", items.get(1).getNumber());
        assertEquals(List.of("状态为“暂存”的数据不能审核。"), items.get(1).getErrors());
        assertEquals("C", status("PO-S8-M01"));
        assertEquals("A", status("PO-S8-M02"));
    }

    @Test
    void commonOperationRunsTheOperationTheRequestNames() {
        // The operation to run is taken from the "operation" key of the body.
        Map<String, Object> body = new HashMap<>(Map.of("operation", "submit"));
        assertTrue(call("demo_order/operate", List.of("PO-S8-C01"), body).isStatus());
        assertEquals("B", status("PO-S8-C01"));
    }

    @Test
    void optionVariablesOfTheRequestReachTheOperation() {
        // Both audit and delete pass the option variable to the validator, so each fails with the
        // hold text as its only error.
        for (String op : new String[] {"audit", "delete"}) {
            Map<String, Object> body = new HashMap<>(Map.of("optionvariables", Map.of("hold", "on hold")));
            OpenApiResult result = call("demo_order_hold/" + op, "PO-S8-O01", body);
            assertEquals(List.of("on hold"), items(result).get(0).getErrors());
        }
        // An integer option value 7 reaches the error as the text "7".
        Map<String, Object> body = new HashMap<>(Map.of("optionvariables", Map.of("hold", 7)));
        assertEquals(List.of("7"), items(call("demo_order_hold/audit", "PO-S8-O01", body)).get(0).getErrors());
        // PO-S8-O01 is still B after the held audit and the held delete.
        assertEquals("B", status("PO-S8-O01"));
    }

    @Test
    void billCountCapStopsACallOverIt() {
        // With a cap of 1, a call that matches 2 bills throws before any operation runs, so
        // PO-S8-A01 keeps status B.
        System.setProperty("OpenApi.MaxBillCountControl", "1");
        try {
            assertThrows(OpenApiException.class, () -> call("demo_order/audit", List.of("PO-S8-A01", "PO-S8-U01"), new HashMap<>()));
        } finally {
            System.clearProperty("OpenApi.MaxBillCountControl");
        }
        assertEquals("B", status("PO-S8-A01"));
    }
}
