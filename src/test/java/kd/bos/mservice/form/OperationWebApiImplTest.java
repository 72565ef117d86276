/*
 * Drives the form web API service end to end on the demo_order form: bills are saved from JSON,
 * loaded back, moved through submit, audit and unaudit, edited row by row, deleted, queried, and
 * handed to a custom service and the AI command entry. The gateway is started once and one service
 * instance is shared by every test. Each call takes a JSON string and answers a JSON string whose
 * status, message and data fields the tests read. The query tests read PO-W bills that these tests
 * do not create.
 */
package kd.bos.mservice.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;
import kd.bos.gateway.Gateway;
import kd.bos.mservice.webapi.OperationWebApi;
import kd.bos.service.ServiceFactory;

/**
 * The form web API service on the demo purchase orders, as the gateway's /mservice path calls it.
 */
class OperationWebApiImplTest {

    /**
     * Shared by all tests; set only once, in init.
     */
    private static OperationWebApi api;

    @BeforeAll
    static void init() {
        // The gateway has to be up before ServiceFactory can hand out the service.
        Gateway.init();
        api = ServiceFactory.getService(OperationWebApi.class);
    }

    private static Object save(String billno, Object... goods) {
        // Each goods value becomes one entry row with qty 2; the supplier is given as an object
        // holding its number, and org is fixed to "00".
        String bill = JSON.toJSONString(Map.of("billno", billno, "org", "00", "supplier", Map.of("number", "S12-01"),
                "entryentity", List.of(goods).stream().map(g -> Map.of("goods", g, "qty", 2)).toList()));
        // The bill goes under a data key; a successful save answers a data array whose first
        // element is the new bill's id.
        JSONObject result = JSON.parseObject(api.save("demo_order", "{\"data\": " + bill + "}"));
        // The server's message is the failure text, so a refused save shows why.
        assertTrue(result.getBoolean("status"), result.getString("message"));
        return result.getJSONArray("data").get(0);
    }

    private static JSONObject load(Object id) {
        // The id is written into the JSON as its string form, so it has to be a bare number.
        return JSON.parseObject(api.loadSingle("demo_order", "{\"id\": " + id + "}"));
    }

    private static String ids(Object id) {
        // Builds the one-element ids array the submit, audit, unaudit and delete calls take.
        return "{\"ids\": [" + id + "]}";
    }

    @Test
    void aSavedBillIsLoadedWithItsEntryAndSupplier() {
        Object id = save("W12-1", "pen", "ink");
        JSONObject bill = load(id).getJSONObject("data");
        assertEquals("W12-1", bill.getString("billno"));
        // The supplier sent by number loads back as the long 1700001 under the same key.
        assertEquals(1700001L, bill.getLongValue("supplier"));
        assertEquals(List.of("pen", "ink"), bill.getJSONArray("entryentity").stream().map(r -> ((JSONObject) r).getString("goods")).toList());
    }

    @Test
    void batchSaveSavesTheBillsGivenUnderDataAndReportsTheOneThatFails() {
        JSONObject result = JSON.parseObject(api.batchSave("demo_order",
                "{\"data\": [{\"billno\": \"W12-2\", \"supplier\": \"S12-01\"}, {\"billno\": \"W12-3\", \"supplier\": \"S404\"}]}"));
        // One bad bill makes the whole answer fail, with a message naming the unknown supplier
        // S404, yet the good bill W12-2 is saved and its id is the first in data.
        assertFalse(result.getBoolean("status"));
        assertTrue(result.getString("message").contains("S404"), result.getString("message"));
        assertEquals("W12-2", load(result.getJSONArray("data").get(0)).getJSONObject("data").getString("billno"));
    }

    @Test
    void submitAuditAndUnAuditChangeTheStatus() {
        Object id = save("W12-4", "pen");
        api.submit("demo_order", ids(id));
        // The status goes A on save, B after submit, C after audit, and back to A after unaudit.
        assertEquals("B", load(id).getJSONObject("data").getString("billstatus"));
        api.audit("demo_order", ids(id));
        assertEquals("C", load(id).getJSONObject("data").getString("billstatus"));
        api.unAudit("demo_order", ids(id));
        assertEquals("A", load(id).getJSONObject("data").getString("billstatus"));
    }

    @Test
    void entryRowsAreAppendedAndDeleted() {
        Object id = save("W12-5", "pen");
        // The answer holds the whole bill, so its entry list has the first row plus the appended
        // one.
        JSONObject bill = JSON.parseObject(api.appendEntryRows("demo_order", "{\"id\": " + id + ", \"entryentity\": [{\"goods\": \"ink\"}]}"))
                .getJSONObject("data");
        List<Object> rows = bill.getJSONArray("entryentity").stream().map(r -> ((JSONObject) r).get("id")).toList();
        assertEquals(2, rows.size());
        // Entry rows are deleted by their row ids; deleting the first must leave exactly the
        // second.
        api.deleteEntryRows("demo_order", "{\"id\": " + id + ", \"entryentity\": [" + rows.get(0) + "]}");
        assertEquals(List.of(rows.get(1)), load(id).getJSONObject("data").getJSONArray("entryentity").stream()
                .map(r -> ((JSONObject) r).get("id")).toList());
    }

    @Test
    void aDeletedBillIsNotLoaded() {
        Object id = save("W12-6", "pen");
        assertTrue(JSON.parseObject(api.delete("demo_order", ids(id))).getBoolean("status"));
        // Loading a deleted bill answers status false rather than an empty bill.
        assertFalse(load(id).getBoolean("status"));
    }

    @Test
    void queryOneTimeGivesThePageWithItsCountHeaderAndRows() {
        JSONObject data = JSON.parseObject(api.queryOT("demo_order", "billno,org,entryentity.qty",
                "billno like 'PO-W%' and (qty >= 2 or goods = 'apple')", "billno", 2, 2)).getJSONObject("data");
        // Two rows match; the header describes each selected field, the entry field with caption
        // qty and type BigDecimal.
        assertEquals(2, data.getIntValue("count"));
        assertEquals("{\"name\":\"entryentity.qty\",\"caption\":\"qty\",\"type\":\"BigDecimal\"}", data.getJSONArray("header").get(2));
        // Row values are all strings, the org as "1000021" and the quantity with two decimals.
        assertEquals(List.of(List.of("PO-W002", "1000021", "1.00"), List.of("PO-W003", "1000021", "2.00")), data.getJSONArray("rows"));
    }

    @Test
    void queryOneTimeNeedsTheMainOrganizationField() {
        // Without the org field in the select list the call throws, and the message ends with the
        // field name.
        KDException e = assertThrows(KDException.class, () -> api.queryOT("demo_order", "billno", "", "", 1, 10));
        assertTrue(e.getMessage().endsWith(" org"), e.getMessage());
    }

    @Test
    void queryGivesTheTopRows() {
        // With limit 2 a start of 0 gives both top rows, while a start of 1 gives only the second,
        // so the start counts inside the limit.
        assertEquals("[[\"PO-W005\",\"A\"],[\"PO-W004\",\"C\"]]", api.query("demo_order", new String[] {"billno", "billstatus"},
                "billno like 'PO-W%'", new String[] {"billno desc"}, 0, 2, null));
        assertEquals("[[\"PO-W004\",\"C\"]]", api.query("demo_order", new String[] {"billno", "billstatus"},
                "billno like 'PO-W%'", new String[] {"billno desc"}, 1, 2, null));
    }

    @Test
    void aCustomServiceAnswersTheParametersItWasGiven() {
        JSONObject result = JSON.parseObject(api.callCustomService("demo", "CustomVersionOneWebApi", "{\"number\": \"PO-W001\"}"));
        // The demo custom service echoes its parameters as a map's text form.
        assertEquals("{number=PO-W001}", result.getString("message"));
    }

    @Test
    void anAICommandIsHandedToTheAIService() {
        JSONObject answer = JSON.parseObject(api.executeAICommand("{\"taskid\": \"t1\", \"command\": \"show\", \"parameter\": {\"billno\": \"PO-W001\"}}"));
        // The command's taskid key comes back spelled taskId.
        assertEquals("t1", answer.getString("taskId"));
        assertEquals("show", answer.getString("command"));
        assertEquals("PO-W001", answer.getJSONObject("parameter").getString("billno"));
        assertEquals("100000", answer.getString("openId"));
    }

    @Test
    void aFormWithoutTheOperationAnswersNullOrFails() {
        // submit on bos_org answers null, while an operation demo_order lacks answers a JSON
        // result with status false.
        assertNull(api.submit("bos_org", ids(1000021)));
        JSONObject result = JSON.parseObject(api.executeOperationForWeb("demo_order", "close", ids(1700101)));
        assertFalse(result.getBoolean("status"));
    }
}
