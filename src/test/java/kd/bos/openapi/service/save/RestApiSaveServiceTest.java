/*
 * Runs RestApiSaveService against the demo_order form once Gateway.init has started the
 * environment, feeding it records parsed from single-quoted JSON. execute returns one
 * OperationResult for the whole batch, and when any record fails it saves nothing. execute2
 * returns a summary plus one item per record, and it keeps the records that succeed. Each test
 * then checks what was stored, either by querying bill numbers or by loading a bill by primary
 * key. Every test uses its own bill numbers, so the rows one test writes do not show up in another
 * test's query. The update tests depend on bills and entry rows that must already exist under the
 * ids they name.
 */
package kd.bos.openapi.service.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.gateway.Gateway;
import kd.bos.openapi.common.result.v3.OpenApiV3SaveItemResult;
import kd.bos.openapi.common.result.v3.OpenApiV3SaveResult;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.service.save.service.RestApiSaveService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The batch save service on the demo purchase order, given its records as the gateway gives them
 * (parsed by Jackson).
 */
class RestApiSaveServiceTest {

    /**
     * Looked up once in init, after Gateway.init, and shared by every test.
     */
    private static RestApiSaveService service;

    @BeforeAll
    static void init() {
        Gateway.init();
        service = ServiceFactory.getService(RestApiSaveService.class);
    }

    private static List<Map<String, Object>> records(String json) {
        // Each single quote becomes a double quote, so the tests can write JSON without escaping;
        // for example {'qty': 2} is read as {"qty": 2}. As a result, no value in these records can
        // contain an apostrophe.
        return JacksonUtil.readValue(json.replace('\'', '"'), new TypeReference<List<Map<String, Object>>>() {});
    }

    private static List<String> billnos(String... billnos) {
        // Returns the given bill numbers that were actually stored, sorted so the assertions do
        // not depend on query order; the list is empty when none were stored.
        return QueryServiceHelper.query("demo_order", "billno", new QFilter[] {new QFilter("billno", "in", List.of(billnos))})
                .stream().map(r -> r.getString("billno")).sorted().toList();
    }

    @Test
    void executeSavesAllRecords() {
        // The first record names its org by number and the second by id, so both forms of
        // reference are exercised. The options here are an empty map; the last argument is true in
        // every test that creates bills and false in the two update tests.
        OperationResult result = service.execute("demo", "demo_order", records("[{'billno': 'R-T1', 'org': {'number': '00'},"
                + " 'supplier': {'number': 'S11-01'}, 'entryentity': [{'goods': 'pen', 'qty': 2}]},"
                + " {'billno': 'R-T2', 'org': {'id': 1000021}, 'supplier': {'number': 'S11-01'}}]"), Map.of(), true);
        assertTrue(result.isSuccess());
        assertEquals(2, result.getSuccessPkIds().size());
        // Index 0 is taken as R-T1, so this relies on the success ids coming back in input order.
        DynamicObject first = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "demo_order");
        assertEquals("S11-01", first.getString("supplier.number"));
        assertEquals("pen", first.getDynamicObjectCollection("entryentity").get(0).getString("goods"));
        assertEquals(List.of("R-T1", "R-T2"), billnos("R-T1", "R-T2"));
    }

    @Test
    void executeWithOneBadRecordSavesNothingAndNamesIt() {
        // Options are null here instead of an empty map, so execute must accept a null options
        // map.
        OperationResult result = service.execute("demo", "demo_order", records("[{'billno': 'R-T3', 'supplier': {'number': 'S11-01'}},"
                + " {'billno': 'R-T4', 'supplier': {'number': 'S999'}}]"), null, true);
        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorInfo().size());
        // The title identifies the failing record by its 1-based position: the second record gives
        // the number 2.
        assertEquals("第2组数据：", result.getAllErrorInfo().get(0).getTitle());
        assertTrue(result.getAllErrorInfo().get(0).getMessage().contains("S999"));
        // Even R-T3, which is valid, was not stored, so execute saves either all records or none.
        assertTrue(billnos("R-T3", "R-T4").isEmpty());
    }

    @Test
    void execute2SavesTheGoodRecordAndReportsEach() {
        // Both records carry their own ids, and the item result is expected to echo the id that
        // was given.
        OpenApiV3SaveResult result = service.execute2("demo", "demo_order", records("[{'id': 1600000000000101, 'billno': 'R-T5',"
                + " 'supplier': {'number': 'S11-01'}}, {'id': 1600000000000102, 'billno': 'R-T6', 'supplier': {'number': 'S999'}}]"), null, true);
        // The total, success and fail counts are compared as one list: 2 records, 1 saved, 1
        // failed.
        assertEquals(List.of(2, 1, 1), List.of(result.getSummary().getTotalCount(), result.getSummary().getSuccessCount(),
                result.getSummary().getFailCount()));
        OpenApiV3SaveItemResult good = result.getResults().get(0);
        assertEquals(List.of(1600000000000101L, "R-T5", true), List.of(good.getId(), good.getBillno(), good.isSuccess()));
        assertTrue(result.getResults().get(1).getErrorMessage().contains("S999"));
        // Only R-T5 was stored; unlike execute, execute2 keeps the good record when another one
        // fails.
        assertEquals(List.of("R-T5"), billnos("R-T5", "R-T6"));
    }

    @Test
    void aNullEntryAndAnEmptyReferenceAreSavedAsNotGiven() {
        // The supplier is an empty object and the entry is null. The test message shows the
        // result's own message if the save fails.
        OperationResult result = service.execute("demo", "demo_order", records("[{'billno': 'R-T7', 'supplier': {}, 'entryentity': null}]"), null, true);
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject order = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "demo_order");
        assertEquals(null, order.get("supplier"));
        assertTrue(order.getDynamicObjectCollection("entryentity").isEmpty());
    }

    @Test
    void anUpdateChangesTheRecordNamedByItsId() {
        // A partial update: only the remark and one entry row's qty are supplied, and the bill and
        // the row are each named by their id.
        OperationResult result = service.execute("demo", "demo_order",
                records("[{'id': 1600000000000011, 'remark': 'changed', 'entryentity': [{'id': 1600000000000021, 'qty': 5}]}]"), null, false);
        assertTrue(result.isSuccess());
        DynamicObject order = BusinessDataServiceHelper.loadSingle(1600000000000011L, "demo_order");
        // The bill number and supplier were not in the record, so they keep their stored values.
        assertEquals(List.of("PO-R001", "changed", "S11-01"),
                List.of(order.getString("billno"), order.getString("remark"), order.getString("supplier.number")));
        DynamicObject row = order.getDynamicObjectCollection("entryentity").get(0);
        // qty is read through Number so the check does not depend on which numeric type the row
        // stores; the goods of the untouched field stays "pen".
        assertEquals(List.of(1600000000000021L, "pen", 5), List.of(row.getPkValue(), row.getString("goods"), ((Number) row.get("qty")).intValue()));
    }

    @Test
    void anUpdateOfASubmittedBillOrOfAnUnknownEntryRowIsRefused() {
        // Both records fail: the first targets a submitted bill, and the second names entry row id
        // 1, which the bill does not have.
        OpenApiV3SaveResult result = service.execute2("demo", "demo_order", records("[{'id': 1600000000000012, 'remark': 'x'},"
                + " {'id': 1600000000000011, 'entryentity': [{'id': 1, 'qty': 1}]}]"), null, false);
        assertEquals(2, result.getSummary().getFailCount());
        assertTrue(result.getResults().get(0).getErrorMessage().contains("不允许修改"));
        assertTrue(result.getResults().get(1).getErrorMessage().contains("id:1 对应的数据不存在"));
        // The submitted bill keeps its remark, so the refused update wrote nothing.
        assertEquals("submitted", BusinessDataServiceHelper.loadSingle(1600000000000012L, "demo_order").getString("remark"));
    }
}
