/*
 * Exercises the open app's managing APIs by URL under /v2/open/openapi/: a custom API is created,
 * read, called at its own URL, updated, deleted, given extension plugins, and listed through the
 * metadata APIs. create registers the demo controller's getLongTest method at a chosen URL with
 * one header, body, response and error-code row and returns the new API id, which the read, delete
 * and plugin calls take. The failures these tests provoke come back as results with status false
 * and a named error code, not as exceptions.
 */
package kd.bos.openapi.service.custom.open;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gateway.Gateway;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.openapi.service.custom.open.model.ApiExtPluginResultModel;
import kd.bos.openapi.service.custom.open.model.CustomApiResultModel;
import kd.bos.openapi.service.custom.open.model.ExtPluginItemModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The managing APIs of the open app (custom APIs, extension plugins, API metadata), called by URL
 * as the gateway calls them.
 */
class OpenApiManageTest {

    /** A serializer plugin, for the plugin calls. */
    public static class Serializer implements ApiSerializerPlugin {
    }

    @BeforeAll
    static void init() {
        Gateway.init();
    }

    private static OpenApiResult call(String url, String json) {
        // fastjson's parseObject accepts the single-quoted JSON these tests write; no headers are
        // sent.
        return (OpenApiResult) OpenApiSdkUtil.invokeOpenApi("/v2/open/openapi/" + url, JSON.parseObject(json), new HashMap<>());
    }

    private static long create(String number, String url) {
        // isasync, version, cosmicver and isvid are sent here and checked later to survive an
        // update.
        OpenApiResult result = call("customapi/createCustomApi", "{'number':'" + number + "','name':'n','urlformat':'" + url
                + "','classname':'kd.bos.openapi.service.custom.demo.CustomDemoTestController','methodname':'getLongTest',"
                + "'isasync':1,'version':1,'cosmicver':'5.0','isvid':'acme',"
                + "'headerEntries':[{'headername':'X-Name'}],'bodyEntries':[{'paramname':'id','paramtype':'Long','must':'1'}],"
                + "'respEntries':[{'respparamname':'next','respparamtype':'Long'}],'errorCodeEntries':[{'errorcode':'E1'}]}");
        assertTrue(result.isStatus(), result.getMessage());
        return ((CustomApiResultModel) result.getData()).getApiId();
    }

    @Test
    void customApiIsCreatedReadCalledUpdatedAndDeleted() {
        long id = create("test_long", "/v2/open/test/getLong");
        CustomApiResultModel api = (CustomApiResultModel) call("customapi/getCustomApi", "{'apiId':" + id + "}").getData();
        assertEquals("X-Name", api.getHeaderEntries().get(0).getHeadername());
        assertEquals("1", api.getBodyEntries().get(0).getMust());
        // The four standard fields status, errorCode, message and data come ahead of the declared
        // response row next.
        assertEquals(List.of("status", "errorCode", "message", "data", "next"),
                api.getRespEntries().stream().map(r -> r.getRespparamname()).collect(Collectors.toList()));
        assertEquals("E1", api.getErrorCodeEntries().get(0).getErrorcode());
        // Called at its registered URL, the API answers 42 for an id of 41.
        assertEquals(42L, ((OpenApiResult) OpenApiSdkUtil.invokeOpenApi("/v2/open/test/getLong", Map.of("id", 41), Map.of())).getData());

        // The update picks the API by its urlformat, not by id, and sends a name and an empty
        // error-code list but no header rows.
        call("customapi/updateCustomApi", "{'urlformat':'/v2/open/test/getLong','name':'renamed','errorCodeEntries':[]}");
        api = (CustomApiResultModel) call("customapi/getCustomApi", "{'apiId':" + id + "}").getData();
        assertEquals("renamed", api.getName());
        // The empty error-code list reads back as null, while the header rows not sent are kept.
        assertEquals(null, api.getErrorCodeEntries());
        assertEquals("X-Name", api.getHeaderEntries().get(0).getHeadername());
        // Read straight from storage: fields the update did not send keep their created values.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, "openapi_customapi", "isasync,version,cosmicver,isvid");
        assertEquals(List.of("1", "1", "5.0", "acme"), List.of(stored.getString("isasync"), stored.getString("version"),
                stored.getString("cosmicver"), stored.getString("isvid")));

        assertTrue(call("customapi/deleteCustomApi", "{'apiId':" + id + "}").isStatus());
        // After deletion, reading the same id gives API_NOT_FOUND in the result.
        assertEquals("API_NOT_FOUND", call("customapi/getCustomApi", "{'apiId':" + id + "}").getErrorCode());
    }

    @Test
    void creatingWithoutNumberOrClassIsRefused() {
        // A missing number is reported with PARAM_MISSING and a message starting with the field
        // name; the second call omits classname instead.
        OpenApiResult result = call("customapi/createCustomApi", "{'name':'n','urlformat':'/x','classname':'a.B','methodname':'m'}");
        assertEquals("PARAM_MISSING", result.getErrorCode());
        assertTrue(result.getMessage().startsWith("number"), result.getMessage());
        result = call("customapi/createCustomApi", "{'number':'x','name':'n','urlformat':'/x','methodname':'m'}");
        assertTrue(result.getMessage().startsWith("classname"), result.getMessage());
    }

    @Test
    void pluginsAreSetReadRemovedAndCleared() {
        long id = create("test_plugin", "/v2/open/test/plugin");
        String serializer = Serializer.class.getName();
        // The first call stores a disabled plugin; the second adds to it, as the read lists both
        // in the order they were set.
        call("plugin/setExtPlugin", "{'apiId':" + id + ",'plugins':[{'className':'off.Plugin','enabled':false}]}");
        OpenApiResult result = call("plugin/setExtPlugin", "{'apiId':" + id + ",'plugins':[{'className':'" + serializer + "','types':['ApiSerializerPlugin']}]}");
        assertTrue(result.isStatus(), result.getMessage());
        ApiExtPluginResultModel plugins = (ApiExtPluginResultModel) call("plugin/getExtPlugin", "{'apiId':" + id + "}").getData();
        assertEquals(List.of("off.Plugin", serializer), plugins.getPlugins().stream().map(ExtPluginItemModel::getClassName).collect(Collectors.toList()));
        // The first hidden entry carries the types list given for the serializer.
        assertEquals(List.of("ApiSerializerPlugin"), plugins.getHiddenPlugins().get(0).getTypes());

        // CustomApiEntryUtil, given without types, is refused with SAVE_ERROR and a message naming
        // ApiSerializerPlugin.
        result = call("plugin/setExtPlugin", "{'apiId':" + id + ",'plugins':[{'className':'" + CustomApiEntryUtil.class.getName() + "'}]}");
        assertEquals("SAVE_ERROR", result.getErrorCode());
        assertTrue(result.getMessage().contains("ApiSerializerPlugin"), result.getMessage());

        plugins = (ApiExtPluginResultModel) call("plugin/removeExtPlugin", "{'apiId':" + id + ",'plugins':[{'className':'off.Plugin'}]}").getData();
        // Removing off.Plugin by class name leaves one entry.
        assertEquals(1, plugins.getPlugins().size());
        plugins = (ApiExtPluginResultModel) call("plugin/clearExtPlugin", "{'apiId':" + id + "}").getData();
        // Clearing empties both the listed and the hidden plugins.
        assertTrue(plugins.getPlugins().isEmpty() && plugins.getHiddenPlugins().isEmpty());
    }

    @Test
    void metadataListsOperationsAndApiSummaries() {
        assertEquals(List.of("query", "save", "delete", "submit", "audit", "unaudit"),
                call("getEntityOperations", "{'formNumber':'demo_order'}").getData());
        // An unknown form number gives NOT_FOUND.
        assertEquals("NOT_FOUND", call("getEntityOperations", "{'formNumber':'none'}").getErrorCode());
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> apis = (List<Map<String, Object>>) call("getApiListByIds", "{'apiIds':'1100001, 0'}").getData();
        assertEquals(1, apis.size());
        assertEquals("/v2/open/openapi/customapi/getCustomApi", apis.get(0).get("urlformat"));
        assertEquals("POST", apis.get(0).get("httpMethod"));
        // A non-numeric id makes the whole call fail.
        assertFalse(call("getApiListByIds", "{'apiIds':'1,x'}").isStatus());
    }
}
