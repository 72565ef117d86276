/*
 * Runs the third-party application jobs of ThirdAppService: create, find, update, save with an
 * agent user, basic sign tokens, API and IP rows, enable, disable and delete. Each test builds its
 * input with app, which fills every required field, and reads the result back through find, which
 * passes another app(number) as the search probe. Each test uses its own app number, so tests do
 * not see each other's apps. Some checks also load the stored third_app bill directly to look at
 * its entry rows.
 */
package kd.bos.openapi.service.thirdapp.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.thirdapp.ApiInfoDto;
import kd.bos.openapi.thirdapp.IpInfoDto;
import kd.bos.openapi.thirdapp.ThirdAppDto;
import kd.bos.openapi.thirdapp.ThirdAppService;
import kd.bos.gateway.Gateway;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The third-party application jobs through the service that ServiceFactory gives, on the
 * database the gateway prepares, with its demo users as agent users and the preset strategy
 * types (basic auth, IP policy) the service refers to.
 */
class ThirdAppServiceTest {

    /**
     * An access token that passes the complexity check createThirdApp applies;
     * createFindAndWeakToken shows that a variant ending in a digit instead of a symbol is
     * refused.
     */
    private static final String TOKEN = "Abcdefgh1234567!";
    private static final ThirdAppService SERVICE = ServiceFactory.getService(ThirdAppService.class);
    /**
     * Ids of users the prepared data must hold; they serve as creator, modifier and agent users.
     */
    private static final long user1 = 100000L;
    private static final long user2 = 100001L;

    @BeforeAll
    static void init() {
        Gateway.init();
    }

    /**
     * Builds an enabled app with agency on, status "1", creator user1, and create and modify times
     * set to the same instant. The agent list is exactly the ids given, empty when none are given.
     */
    private static ThirdAppDto app(String number, Long... agentUsers) {
        ThirdAppDto dto = new ThirdAppDto();
        dto.setNumber(number);
        dto.setName(number + " name");
        dto.setStatus("1");
        dto.setAccessToken(TOKEN);
        dto.setEnable(true);
        dto.setEnableAgency(true);
        dto.setAgentUserIdList(Arrays.asList(agentUsers));
        dto.setCreator(user1);
        dto.setCreateTime(new Timestamp(System.currentTimeMillis()));
        dto.setModifytime(dto.getCreateTime());
        return dto;
    }

    private static ThirdAppDto find(String number) {
        // findThirdApp filters by the probe's fields. The first match is returned, or null when
        // nothing matches.
        List<ThirdAppDto> found = SERVICE.findThirdApp(app(number));
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    void createFindAndWeakToken() {
        assertTrue(SERVICE.createThirdApp(app("ta_create", user1, user2)));
        ThirdAppDto found = find("ta_create");
        assertEquals("ta_create name", found.getName());
        assertEquals(TOKEN, found.getAccessToken());
        assertTrue(found.isEnable() && found.isEnableAgency());
        assertEquals(user1, found.getCreator());
        // Agent users are compared as sets, so their order is not checked.
        assertEquals(new HashSet<>(Arrays.asList(user1, user2)), new HashSet<>(found.getAgentUserIdList()));

        ThirdAppDto weak = app("ta_weak");
        weak.setAccessToken("Abcdefgh12345678");
        // A weak token is thrown as an error whose message names the accessToken field, and no app
        // is stored.
        OpenApiException e = assertThrows(OpenApiException.class, () -> SERVICE.createThirdApp(weak));
        assertTrue(e.getMessage().contains("thirdAppDto.accessToken不符合密码复杂性"), e.getMessage());
        assertTrue(SERVICE.findThirdApp(weak).isEmpty());
    }

    @Test
    void updateFieldsStatusAndEnable() {
        SERVICE.createThirdApp(app("ta_update", user1));
        // The number is null, so the update has to find the app by id; the agent list [user2]
        // replaces [user1].
        ThirdAppDto dto = app(null, user2);
        dto.setId(find("ta_update").getId());
        dto.setName("renamed");
        dto.setModifier(user2);
        assertTrue(SERVICE.updateThirdApp(dto));
        ThirdAppDto found = find("ta_update");
        assertEquals("renamed", found.getName());
        assertEquals(user2, found.getModifier());
        assertEquals(Arrays.asList(user2), found.getAgentUserIdList());
        dto.setName("renamed again");
        // Updating again with the same dto succeeds and applies the new name.
        assertTrue(SERVICE.updateThirdApp(dto));
        assertEquals("renamed again", find("ta_update").getName());

        dto.setStatus("2");
        dto.setEnable(false);
        // Status and enable are written by separate calls, each checked after its own call.
        assertTrue(SERVICE.updateThirdAppStatus(dto));
        assertEquals("2", find("ta_update").getStatus());
        assertTrue(SERVICE.updateThirdAppEnable(dto));
        assertFalse(find("ta_update").isEnable());
    }

    @Test
    void saveWithAgentUserAndBasicSignToken() {
        ThirdAppDto dto = app("ta_agent");
        // Sense 1 with createAgentUser asks the save to create an agent user row for user2. That
        // row's secret key is genSignWithAccountId applied to genSign(app id, user id) and the
        // current account id.
        dto.setSense(1);
        dto.setCreateAgentUser(true);
        dto.setAgentUserId(user2);
        assertTrue(SERVICE.saveThirdApp(dto));
        ThirdAppDto found = find("ta_agent");
        String accountId = RequestContext.get().getAccountId();
        assertEquals(Arrays.asList(user2), found.getAgentUserIdList());
        assertEquals(user2, found.getBasicAgentUserList().get(0).getUserId());
        assertEquals(EncryptUtil.genSignWithAccountId(EncryptUtil.genSign(found.getId().toString(), String.valueOf(user2)), accountId),
                found.getBasicAgentUserList().get(0).getSecretKey());

        String id = found.getId().toString();
        // The token for user1 is the same on both calls even though the last argument differs. The
        // second call adds no row: the list holds user2's row and then user1's, basic auth is
        // switched on, and the second row stores the token.
        String token = SERVICE.genBasicSignToken(id, String.valueOf(user1), "erp", "first");
        assertEquals(token, SERVICE.genBasicSignToken(id, String.valueOf(user1), "erp", "again"));
        found = find("ta_agent");
        assertTrue(found.isBasicAuthEnable());
        assertEquals(2, found.getBasicAgentUserList().size());
        assertEquals(token, found.getBasicAgentUserList().get(1).getSecretKey());
    }

    @Test
    void saveOpenApiAndIpInfoReconcileRows() {
        SERVICE.createThirdApp(app("ta_rows"));
        ThirdAppDto dto = app("ta_rows");
        dto.setId(find("ta_rows").getId());
        dto.setApiInfoDtoList(Arrays.asList(api(11L, 101L), api(12L, 102L)));
        dto.setIpInfoDtoList(Arrays.asList(ip(21L, "10.0.0.1"), ip(22L, "10.0.0.2")));
        assertTrue(SERVICE.saveOpenApi(dto).isSuccess());
        assertTrue(SERVICE.saveOpenIpInfo(dto).isSuccess());
        // The second save sends entry ids 12 and 13. Row 11 disappears, row 12 takes the new value
        // and row 13 is added, and the IP rows are reconciled the same way.
        dto.setApiInfoDtoList(Arrays.asList(api(12L, 103L), api(13L, 104L)));
        dto.setIpInfoDtoList(Arrays.asList(ip(22L, "10.0.0.3"), ip(23L, "10.0.0.4")));
        assertTrue(SERVICE.saveOpenApi(dto).isSuccess());
        assertTrue(SERVICE.saveOpenIpInfo(dto).isSuccess());

        DynamicObject app = BusinessDataServiceHelper.loadSingle(dto.getId(), "third_app");
        assertEquals(Arrays.asList("12=103", "13=104"), rows(app, "entryentity", "apiservice_id"));
        assertEquals(Arrays.asList("22=10.0.0.3", "23=10.0.0.4"), rows(app, "entryentity_ip", "startip"));
        // After two API saves and two IP saves, the strategy entry holds exactly one row.
        assertEquals(1, app.getDynamicObjectCollection("strategy").size());
    }

    private static ApiInfoDto api(Long entryId, Long apiServiceId) {
        ApiInfoDto api = new ApiInfoDto();
        api.setEntryId(entryId);
        api.setApiServiceId(apiServiceId);
        return api;
    }

    /**
     * The start and end of the range are the same address, with policy type "1".
     */
    private static IpInfoDto ip(Long entryId, String fromIp) {
        IpInfoDto ip = new IpInfoDto();
        ip.setEntryId(entryId);
        ip.setFromIp(fromIp);
        ip.setToIp(fromIp);
        ip.setPolicyType("1");
        return ip;
    }

    private static List<String> rows(DynamicObject app, String entry, String field) {
        // Renders each row as "id=value", in entry order.
        return app.getDynamicObjectCollection(entry).stream().map(r -> r.getLong("id") + "=" + r.getString(field))
                .collect(Collectors.toList());
    }

    @Test
    void disableEnableAndDelete() {
        SERVICE.createThirdApp(app("ta_switch"));
        String id = find("ta_switch").getId().toString();
        // Disable finds the app by number with the id left null, and enable finds it by id with
        // the number left null.
        assertTrue(SERVICE.disableThirdApp(null, "ta_switch"));
        assertFalse(find("ta_switch").isEnable());
        assertTrue(SERVICE.enableThirdApp(id, null));
        assertTrue(find("ta_switch").isEnable());
        assertTrue(SERVICE.deleteThirdApp(app("ta_switch")));
        assertTrue(SERVICE.findThirdApp(app("ta_switch")).isEmpty());
        // Once the app is deleted, disabling it by its old id returns false rather than throwing.
        assertFalse(SERVICE.disableThirdApp(id, null));
    }
}
