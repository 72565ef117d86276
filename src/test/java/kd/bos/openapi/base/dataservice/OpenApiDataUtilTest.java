/*
 * Checks that an API record saved through any of the registry forms can be looked up by its URL
 * with OpenApiDataUtil.getApiModelFromCache, and that the model carries the record's request,
 * response and filter rows and its plugin classes. Tables are created once; saveApi builds one
 * full record, saves it with the form's save operation and returns the saved object so a test can
 * edit and save it again. An unknown URL is expected to throw rather than give null.
 */
package kd.bos.openapi.base.dataservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.api.plugin.ApiQueryPlugin;
import kd.bos.openapi.base.model.ApiFilterModel;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.base.model.ApiRequestModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The API registry: a record saved through a registry form is found by its URL.
 */
class OpenApiDataUtilTest {

    /** An API plugin: the registry's save refuses a class that is none. */
    public static class P1 implements ApiQueryPlugin {
    }

    @BeforeAll
    static void init() {
        // Every save in saveApi needs the tables, so they are created once before any test.
        DataStore.createAllTables();
    }

    private static DynamicObject saveApi(String form, String url) {
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject(form);
        api.set("number", url);
        api.set("urlformat", url);
        api.set("bizobject", "bos_user");
        api.set("operation", "query");
        // Two plugin entries are stored as a JSON array, P1 enabled and a.P2 disabled with another
        // type; the lookup is expected to list only P1.
        api.set("plugin", "[{\"ClassName\":\"" + P1.class.getName() + "\",\"Type\":0,\"Enabled\":true},{\"ClassName\":\"a.P2\",\"Type\":4,\"Enabled\":false}]");
        api.set("modifytime", new Date());
        DynamicObject request = api.getDynamicObjectCollection("bodyentryentity").addNew();
        request.set("paramname", "num");
        request.set("propname", "number");
        request.set("paramtype", "String");
        // The must flag is stored as the string "1", which the request model reads back as true.
        request.set("must", "1");
        api.getDynamicObjectCollection("respentryentity").addNew().set("respparamname", "number");
        DynamicObject filter = api.getDynamicObjectCollection("filterentity").addNew();
        filter.set("fieldname", "number");
        filter.set("comparetype", "67");
        filter.set("filtervalue", "number");
        // Asserting the save here keeps a refused save from showing up later as a failed lookup.
        assertTrue(OperationServiceHelper.executeOperate("save", form, new DynamicObject[] {api}, OperateOption.create()).isSuccess());
        return api;
    }

    @Test
    void recordIsFoundByItsUrlWithItsRows() {
        saveApi("openapi_apilist", "/v2/test/registry/query");
        ApiModel model = OpenApiDataUtil.getApiModelFromCache("/v2/test/registry/query");
        assertEquals("bos_user", model.getFormId());
        ApiRequestModel request = model.getRequestList().get(0);
        assertEquals("num", request.getParamName());
        assertEquals("number", request.getPropName());
        assertTrue(request.isMust());
        assertEquals("number", model.getResponseList().get(0).getParamName());
        ApiFilterModel filter = model.getFilterList().get(0);
        assertEquals("number", filter.getFilterValue());
        // No bracket was set on the filter row, so the model gives an empty string, not null.
        assertEquals("", filter.getLeftBracket());
        assertEquals(java.util.List.of(P1.class.getName()), model.getApiPlugin());
    }

    @Test
    void recordWrittenThroughAnotherRegistryFormIsFoundAndAChangeIsSeen() {
        DynamicObject api = saveApi("open_apiservice", "/v2/test/registry/other");
        assertEquals("query", OpenApiDataUtil.getApiModelFromCache("/v2/test/registry/other").getOperation());
        api.set("operation", "delete");
        // The modify time is set one second past the first save's, so the re-saved record carries
        // a newer time.
        api.set("modifytime", new Date(System.currentTimeMillis() + 1000));
        // The record is saved this time through openapi_customapi, not the form that created it,
        // and the lookup must still see the new operation.
        OperationServiceHelper.executeOperate("save", "openapi_customapi", new DynamicObject[] {api}, OperateOption.create());
        assertEquals("delete", OpenApiDataUtil.getApiModelFromCache("/v2/test/registry/other").getOperation());
    }

    @Test
    void unknownUrlIsAnError() {
        OpenApiException e = assertThrows(OpenApiException.class, () -> OpenApiDataUtil.getApiModelFromCache("/v2/test/none"));
        // An unknown URL throws with the bad-request error code.
        assertSame(ApiErrorCode.HTTP_BAD_REQUEST, e.getApiErrorCode());
    }
}
