/*
 * Calls the save API by URL through OpenApiSdkUtil.invokeOpenApi, the same way the gateway calls
 * it, with a body whose "data" is a list of bill maps. Each bill map holds billno, supplier_number
 * and entries. The result's data is an ApiSaveResult with one ApiSaveItemData per bill, and the
 * tests check those items against rows queried from demo_order. Bills are matched for update by
 * their bill number or their id, and their entry rows are matched by key. One test registers
 * CancelPlugin on the cached demo_order metadata and empties the plugin list in a finally block,
 * so later tests run without it. The last test runs DemoService.test and reads back the supplier
 * that call saved.
 */
package kd.bos.openapi.service.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModelListener;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.gateway.Gateway;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.openapi.service.custom.demo.DemoService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The save API job on the demo purchase order and supplier, called by URL as the gateway calls it.
 */
class SaveApiServiceTest {

    /**
     * The plain save URL. The forced-submit test uses the savesubmit URL on the same form instead.
     */
    private static final String SAVE = "/v2/demo/demo_order/save";

    /** Cancels, when the import starts, the bills whose remark is "cancel". */
    public static class CancelPlugin implements IDataModelListener {
        /**
         * For every source row whose remark is "cancel", puts a message list under key 0 of that
         * row's cancel messages. The test then expects that row's item to fail and the result
         * message to be "cancelled". Writing "cancel".equals also copes with rows that have no
         * remark.
         */
        @Override
        public void initImportData(InitImportDataEventArgs e) {
            // The loop index i points at the same row in getSourceDataList and in
            // getCancelMessage.
            for (int i = 0; i < e.getSourceDataList().size(); i++) {
                if ("cancel".equals(e.getSourceDataList().get(i).get("remark"))) {
                    e.getCancelMessage(i).put(0, List.of("cancelled"));
                }
            }
        }
    }

    @BeforeAll
    static void init() {
        Gateway.init();
    }

    private static OpenApiResult save(String url, Object... bills) {
        // Wraps the bills in a list under "data" and passes empty headers; the result is cast
        // because invokeOpenApi returns Object.
        return (OpenApiResult) OpenApiSdkUtil.invokeOpenApi(url, Map.of("data", List.of(bills)), new HashMap<>());
    }

    private static Map<String, Object> order(String billno, String supplier, Object... goods) {
        // The bill is copied into a HashMap so callers can add a remark or an id. Map.of rejects
        // null values, so billno and supplier must not be null.
        Map<String, Object> bill = new HashMap<>(Map.of("billno", billno, "supplier_number", supplier));
        // Each goods name becomes one entry with qty 2, and calling it with no goods gives an
        // empty entries list.
        bill.put("entries", List.of(goods).stream().map(g -> Map.of("goods", g, "qty", 2)).toList());
        return bill;
    }

    private static List<ApiSaveItemData> items(OpenApiResult result) {
        return ((ApiSaveResult) result.getData()).getResult();
    }

    private static DynamicObjectCollection orders(String... billnos) {
        // Reads id, billno, billstatus and remark of the stored orders whose bill numbers are
        // among those given.
        return QueryServiceHelper.query("demo_order", "id,billno,billstatus,remark",
                new QFilter[] {new QFilter("billno", "in", List.of(billnos))});
    }

    @Test
    void newBillsWithEntriesAreSavedWithTheirIdsAndNumbers() {
        OpenApiResult result = save(SAVE, order("S10-1", "S001", "pen", "ink"), order("S10-2", "S001", "paper"));
        assertTrue(result.isStatus(), result.getMessage());
        assertEquals("S10-2", items(result).get(1).getNumber());
        DynamicObject first = BusinessDataServiceHelper.loadSingle(items(result).get(0).getId(), "demo_order");
        assertEquals("S10-1", first.getString("billno"));
        assertEquals("S001", first.getString("supplier.number"));
        // The request carries no org, yet the stored bill has org number 00, so the save fills it
        // in.
        assertEquals("00", first.getString("org.number"));
        // Entry rows keep the order in which they were sent.
        assertEquals(List.of("pen", "ink"), first.getDynamicObjectCollection("entryentity").stream().map(r -> r.getString("goods")).toList());
        assertEquals(2, orders("S10-1", "S10-2").size());
    }

    @Test
    void aBillIsUpdatedByItsJudgeKeyOrItsIdAndItsEntryRowsByTheirKey() {
        String id = items(save(SAVE, order("S10-3", "S001", "pen", "ink"))).get(0).getId();
        // Primary key of the "pen" row, kept to show that a later save by key reuses this row
        // instead of creating a new one.
        Object penRow = BusinessDataServiceHelper.loadSingle(id, "demo_order").getDynamicObjectCollection("entryentity").get(0).getPkValue();
        Map<String, Object> byKey = order("S10-3", "S001", "pen");
        byKey.put("remark", "by key");
        // The same billno without an id updates the existing bill (the same id comes back). The
        // entries shrink to the pen row, which keeps its primary key, and the ink row is dropped.
        assertEquals(id, items(save(SAVE, byKey)).get(0).getId());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, "demo_order");
        assertEquals("by key", bill.getString("remark"));
        assertEquals(List.of(penRow), bill.getDynamicObjectCollection("entryentity").stream().map(DynamicObject::getPkValue).toList());
        Map<String, Object> byId = order("S10-3", "S001");
        // This time the bill is named by its id with no entries; the query still finds one bill
        // with this number, carrying the new remark.
        byId.putAll(Map.of("id", id, "remark", "by id"));
        assertEquals(id, items(save(SAVE, byId)).get(0).getId());
        assertEquals(List.of("by id"), orders("S10-3").stream().map(r -> r.getString("remark")).toList());
    }

    @Test
    void aBillWithAnUnknownSupplierFailsWithItsMessageWhileTheOtherIsSaved() {
        // The first bill refers to an unknown supplier and the second is valid.
        OpenApiResult result = save(SAVE, order("S10-4", "S999", "pen"), order("S10-5", "S001", "pen"));
        assertFalse(result.isStatus());
        // A failed bill gives a Data_Invalid result and its message names the supplier, while the
        // valid S10-5 is still stored.
        assertEquals(ApiErrorCode.Data_Invalid.getStatusCode(), result.getErrorCode());
        assertTrue(result.getMessage().contains("S999"), result.getMessage());
        assertFalse(items(result).get(0).isBillStatus());
        assertTrue(items(result).get(1).isBillStatus());
        assertEquals(List.of("S10-5"), orders("S10-4", "S10-5").stream().map(r -> r.getString("billno")).toList());
    }

    @Test
    void aMissingRequiredFieldAnswersWithTheMappingError() {
        // The second bill has no supplier_number. Unlike an unknown supplier, this fails the whole
        // request with HTTP_BAD_REQUEST: the item carries bill index 1 (0-based) and neither bill
        // is stored.
        OpenApiResult result = save(SAVE, order("S10-6", "S001"), Map.of("billno", "S10-7"));
        assertFalse(result.isStatus());
        assertEquals(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), result.getErrorCode());
        assertTrue(result.getMessage().contains("supplier_number"), result.getMessage());
        assertEquals(1, items(result).get(0).getBillIndex());
        assertTrue(orders("S10-6", "S10-7").isEmpty());
    }

    @Test
    void twoBillsWithTheSameJudgeKeyAreRefused() {
        // A duplicate judge key in one request is thrown as an exception rather than returned as a
        // failed item, and nothing is stored.
        OpenApiException e = assertThrows(OpenApiException.class, () -> save(SAVE, order("S10-8", "S001"), order("S10-8", "S001")));
        assertSame(ApiErrorCode.Data_Duplicate, e.getApiErrorCode());
        assertTrue(orders("S10-8").isEmpty());
    }

    @Test
    void forcedSubmitSubmitsTheBillWhichThenCannotBeChanged() {
        assertTrue(save("/v2/demo/demo_order/savesubmit", order("S10-9", "S001")).isStatus());
        // After savesubmit, billstatus is B.
        assertEquals("B", orders("S10-9").get(0).getString("billstatus"));
        // The second savesubmit matches the same bill by billno and is refused because the bill is
        // already submitted.
        OpenApiResult again = save("/v2/demo/demo_order/savesubmit", order("S10-9", "S001"));
        assertFalse(again.isStatus());
        assertTrue(again.getMessage().contains("已提交"), again.getMessage());
    }

    @Test
    void aBillCancelledByAPluginFailsUnderItsOwnIndexWhileTheOthersAreSaved() {
        // S10-11 is stored first, so the cancelled save below is an update of an existing bill.
        save(SAVE, order("S10-11", "S001"));
        Map<String, Object> cancelled = order("S10-11", "S001");
        cancelled.put("remark", "cancel");
        // This list belongs to the cached metadata, so the plugin added here reaches every save
        // until the finally block empties the list.
        List<String> plugins = EntityMetadataCache.getDataEntityType("demo_order").getPlugins();
        plugins.add(CancelPlugin.class.getName());
        try {
            OpenApiResult result = save(SAVE, order("S10-10", "S001"), cancelled);
            assertFalse(result.isStatus());
            // Both bills get an item under their own index. The cancelled one is identified by its
            // billno key, and its message becomes the result message.
            assertEquals(List.of(0, 1), items(result).stream().map(ApiSaveItemData::getBillIndex).toList());
            assertEquals("S10-11", items(result).get(1).getKeys().get("billno"));
            assertEquals("cancelled", result.getMessage());
        } finally {
            plugins.clear();
        }
        // S10-11 keeps the remark from its first save, so the cancelled update wrote nothing,
        // while S10-10 was stored.
        assertEquals("", orders("S10-11").get(0).getString("remark"));
        assertEquals(1, orders("S10-10").size());
    }

    @Test
    void demoServiceTestSavesTheSupplierThroughItsSaveApi() {
        // DemoService.test saves supplier T001 through the save API; its result is checked first,
        // then the stored name and create org.
        OpenApiResult result = (OpenApiResult) ServiceFactory.getService(DemoService.class).test();
        assertTrue(result.isStatus(), result.getMessage());
        DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "name,createorg.number",
                new QFilter[] {new QFilter("number", "=", "T001")});
        assertEquals("马克1号", supplier.getString("name"));
        assertEquals("00", supplier.getString("createorg.number"));
    }
}
