/*
 * Saves a cloud, an app under it and two API records through the platform's save operation, then
 * parses the JSON from ApiToSwaggerData.getApiInfo and checks the paths, tags, parameters,
 * responses and body definitions built from those records. A second test sets a whitelist that
 * leaves out the current user and expects the refusal text in place of a document.
 */
package kd.bos.service.webapi.swagger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.id.ID;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The Swagger document over two API records of an app of a cloud: a POST with header, URL, body
 * and response rows, and a GET without description.
 */
class ApiToSwaggerDataTest {

    /**
     * Setup fails here if a save is rejected, rather than later as a puzzling document mismatch;
     * the same object is returned so a save can sit inside a set call (see the cloud below).
     */
    private static DynamicObject save(DynamicObject data) {
        assertTrue(OperationServiceHelper.executeOperate("save", data.getDataEntityType().getName(), new DynamicObject[] {data},
                OperateOption.create()).isSuccess());
        return data;
    }

    /**
     * Each row gets a fresh long id so later rows can name it as their parent through "pid". The
     * values alternate name and value: an odd count makes values[i + 1] go out of bounds, and a
     * name that is not a String fails the cast.
     */
    private static DynamicObject row(DynamicObjectCollection rows, Object... values) {
        DynamicObject row = rows.addNew();
        row.set("id", ID.genLongId());
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    @Test
    void documentListsEachApiWithItsOperationTagParametersResponsesAndBodyModel() {
        DataStore.createAllTables();
        DynamicObject cloud = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizcloud");
        cloud.set("number", "swfi");
        cloud.set("name", new LocaleString("财务云"));
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("number", "swgl");
        app.set("name", new LocaleString("总账"));
        // The cloud is saved before it is attached, and the app is saved before the API records
        // refer to it.
        app.set("bizcloud", save(cloud));
        save(app);

        DynamicObject post = BusinessDataServiceHelper.newDynamicObject("openapi_apilist");
        post.set("number", "sw_voucher_save");
        post.set("name", "保存凭证");
        post.set("urlformat", "/v2/sw/voucher/save");
        post.set("appid", app);
        // The assertions below expect httpmethod "1" to come out as the "post" operation and "0"
        // (the GET record) as "get".
        post.set("httpmethod", "1");
        post.set("contenttype", "json");
        post.set("discription", "凭证");
        row(post.getDynamicObjectCollection("headerentryentity"), "headername", "x-trace", "headerdes", "跟踪号");
        row(post.getDynamicObjectCollection("urlparamentryentity"), "urlparamname", "lang");
        DynamicObjectCollection body = post.getDynamicObjectCollection("bodyentryentity");
        // "data" is a level-1 Entries row and "billno" is its level-2 child through pid. The
        // example is stored as the JSON text "\"V1\"" but expected back as V1, and must "1" is
        // expected to put billno in the required list of data's items.
        long data = row(body, "paramname", "data", "paramtype", "Entries", "body_level", "1").getLong("id");
        row(body, "pid", data, "paramname", "billno", "paramtype", "String", "must", "1", "example", "\"V1\"", "body_level", "2");
        row(body, "paramname", "remark", "paramtype", "Array<String>", "body_level", "1");
        DynamicObjectCollection resp = post.getDynamicObjectCollection("respentryentity");
        row(resp, "respparamname", "status", "respparamtype", "boolean");
        // The "data" response row is an Object whose child "id" is a Long, which is expected to be
        // rendered with format int64.
        long result = row(resp, "respparamname", "data", "respparamtype", "Object").getLong("id");
        row(resp, "pid", result, "respparamname", "id", "respparamtype", "Long");
        // An error code row is expected as an extra response keyed by the code ("sw.001") with its
        // description.
        row(post.getDynamicObjectCollection("errorcodeentity"), "errorcode", "sw.001", "errorcodedesc", "凭证已存在");
        save(post);
        DynamicObject get = BusinessDataServiceHelper.newDynamicObject("openapi_apilist");
        get.set("number", "sw_voucher_query");
        get.set("name", "查询凭证");
        get.set("urlformat", "/v2/sw/voucher/query");
        get.set("appid", app);
        get.set("httpmethod", "0");
        save(get);

        JSONObject doc = JSON.parseObject(new ApiToSwaggerData().getApiInfo());
        assertTrue(doc.getJSONArray("tags").stream().anyMatch(t -> "财务云".equals(((JSONObject) t).getString("name"))));
        // The path key is the record's urlformat with /kapi in front.
        JSONObject op = doc.getJSONObject("paths").getJSONObject("/kapi/v2/sw/voucher/save").getJSONObject("post");
        // The operation is tagged with the cloud's name, not the app's.
        assertEquals(List.of("财务云"), op.getJSONArray("tags"));
        assertEquals("保存凭证", op.getString("summary"));
        // Content type "json" is expected as the media type application/json.
        assertEquals(List.of("application/json"), op.getJSONArray("consumes"));
        JSONArray params = op.getJSONArray("parameters");
        // Parameters are expected in this order: header rows, then URL rows as query parameters,
        // then one body parameter named "body".
        assertEquals(List.of("header:x-trace", "query:lang", "body:body"), params.stream()
                .map(p -> ((JSONObject) p).getString("in") + ":" + ((JSONObject) p).getString("name")).collect(Collectors.toList()));
        // The body schema points to a definition named after the API number.
        assertEquals("#/definitions/sw_voucher_save", params.getJSONObject(2).getJSONObject("schema").getString("$ref"));
        assertEquals("int64", op.getJSONObject("responses").getJSONObject("200").getJSONObject("schema")
                .getJSONObject("properties").getJSONObject("data").getJSONObject("properties").getJSONObject("id").getString("format"));
        assertEquals("凭证已存在", op.getJSONObject("responses").getJSONObject("sw.001").getString("description"));
        JSONObject model = doc.getJSONObject("definitions").getJSONObject("sw_voucher_save").getJSONObject("properties");
        JSONObject rows = model.getJSONObject("data").getJSONObject("items");
        assertEquals("V1", rows.getJSONObject("properties").getJSONObject("billno").getString("example"));
        assertEquals(List.of("billno"), rows.getJSONArray("required"));
        // "Array<String>" is expected as an array whose items have type string.
        assertEquals("string", model.getJSONObject("remark").getJSONObject("items").getString("type"));

        JSONObject query = doc.getJSONObject("paths").getJSONObject("/kapi/v2/sw/voucher/query").getJSONObject("get");
        assertEquals("查询凭证", query.getString("summary"));
        // A GET with no rows must still carry an empty parameters array; if the key were absent,
        // getJSONArray would give null and this line would throw.
        assertTrue(query.getJSONArray("parameters").isEmpty());
    }

    @Test
    void userOutsideTheWhitelistIsRefused() {
        // The default request user has id 100000 (kd.user.id), which is not in "1,2", so
        // getApiInfo is expected to return the plain refusal text rather than JSON.
        System.setProperty("api.SwaggerWhiteList", "1,2");
        try {
            assertEquals("unauthorized access", new ApiToSwaggerData().getApiInfo());
        } finally {
            System.clearProperty("api.SwaggerWhiteList");
        }
    }
}
