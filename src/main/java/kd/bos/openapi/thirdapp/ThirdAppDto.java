/*
 * Mutable carrier of one third-party app's settings for ThirdAppService. It holds naming and
 * status fields, a switch for each authentication scheme with its keys and sign types, the API and
 * IP entry lists, audit times and gateway fields. Each field is reached through a plain getter and
 * setter that does no checking. The primitive boolean and int fields start as false and 0, so an
 * unset flag cannot be told from an explicit false. The boxed Long, String, Timestamp and List
 * fields start as null.
 */
package kd.bos.openapi.thirdapp;

import java.sql.Timestamp;
import java.util.List;

/**
 * 第三方应用
 */
public class ThirdAppDto {

    /**
     * Boxed Long: null until set, which cannot be confused with an id of 0.
     */
    private Long id;
    private String number;
    private String name;
    /**
     * A String kept apart from the boolean enable below; nothing in this class keeps the two in
     * step.
     */
    private String status;
    /**
     * Held as a String rather than a boolean, so its values are whatever the caller stores.
     */
    private String isold;
    /**
     * Held and returned as plain text; the DTO neither masks nor checks it.
     */
    private String accessToken;
    private String srcType;
    /**
     * Primitive, so it reads false until set, and an unset value looks the same as an explicit
     * false.
     */
    private boolean enable;
    /**
     * Each scheme has its own switch, and the key and sign-type fields that follow are kept
     * whatever the switch says, so a disabled scheme may still carry a key.
     */
    private boolean basicAuthEnable;
    private boolean digestAuthEnable;
    private String digestSignKey;
    private boolean jwtAuthEnable;
    /**
     * Boxed Long: null means no sign type has been set, which differs from 0.
     */
    private Long jwtSignType;
    private String jwtShaKey;
    private boolean signAuthEnable;
    private Long signType;
    private String signShaKey;
    /**
     * allowallapi and apiInfoDtoList are set independently, as are allowip and ipInfoDtoList; this
     * class neither clears the lists nor checks them against the flags.
     */
    private boolean allowallapi;
    private boolean allowip;
    /**
     * A boxed Long next to the boolean encryptAllApi; the two are stored independently.
     */
    private Long apiencryption;
    private boolean encryptAllApi;
    /**
     * Audit fields: user ids as Long and times as java.sql.Timestamp, all null until set.
     */
    private Long creator;
    private Timestamp createTime;
    private Long modifier;
    private Timestamp modifytime;
    private Timestamp lastenabletime;
    private Timestamp laststoptime;
    private boolean enableAuthExtPlugin;
    private boolean enableAgency;
    private boolean enhanceToken;
    private boolean sysApp;
    private boolean hasRight;
    /**
     * Both lists are null, not empty, until set, so readers must check for null before iterating.
     */
    private List<Long> agentUserIdList;
    private List<BasicAgentUserDto> basicAgentUserList;
    /**
     * Primitive int, so it is 0 until set and never null.
     */
    private int sense;
    private boolean createAgentUser;
    /**
     * A single boxed id alongside agentUserIdList; the class keeps no relation between them.
     */
    private Long agentUserId;
    private List<ApiInfoDto> apiInfoDtoList;
    private List<IpInfoDto> ipInfoDtoList;
    /**
     * gatewayApp is a flag, and the gateway and preset id strings after it stay null until set,
     * whatever the flag holds.
     */
    private boolean gatewayApp;
    private String presetAppid;
    private String accountid;
    private String identity;
    private String appkey;
    private String gatewayAppid;
    /**
     * A boolean separate from the presetAppid string; either can be set without the other.
     */
    private boolean preset;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIsold() {
        return isold;
    }

    public void setIsold(String isold) {
        this.isold = isold;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getSrcType() {
        return srcType;
    }

    public void setSrcType(String srcType) {
        this.srcType = srcType;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isBasicAuthEnable() {
        return basicAuthEnable;
    }

    public void setBasicAuthEnable(boolean basicAuthEnable) {
        this.basicAuthEnable = basicAuthEnable;
    }

    public boolean isDigestAuthEnable() {
        return digestAuthEnable;
    }

    public void setDigestAuthEnable(boolean digestAuthEnable) {
        this.digestAuthEnable = digestAuthEnable;
    }

    public String getDigestSignKey() {
        return digestSignKey;
    }

    public void setDigestSignKey(String digestSignKey) {
        this.digestSignKey = digestSignKey;
    }

    public boolean isJwtAuthEnable() {
        return jwtAuthEnable;
    }

    public void setJwtAuthEnable(boolean jwtAuthEnable) {
        this.jwtAuthEnable = jwtAuthEnable;
    }

    public Long getJwtSignType() {
        return jwtSignType;
    }

    public void setJwtSignType(Long jwtSignType) {
        this.jwtSignType = jwtSignType;
    }

    public String getJwtShaKey() {
        return jwtShaKey;
    }

    public void setJwtShaKey(String jwtShaKey) {
        this.jwtShaKey = jwtShaKey;
    }

    public boolean isSignAuthEnable() {
        return signAuthEnable;
    }

    public void setSignAuthEnable(boolean signAuthEnable) {
        this.signAuthEnable = signAuthEnable;
    }

    public Long getSignType() {
        return signType;
    }

    public void setSignType(Long signType) {
        this.signType = signType;
    }

    public String getSignShaKey() {
        return signShaKey;
    }

    public void setSignShaKey(String signShaKey) {
        this.signShaKey = signShaKey;
    }

    public boolean isAllowallapi() {
        return allowallapi;
    }

    public void setAllowallapi(boolean allowallapi) {
        this.allowallapi = allowallapi;
    }

    public boolean isAllowip() {
        return allowip;
    }

    public void setAllowip(boolean allowip) {
        this.allowip = allowip;
    }

    public Long getApiencryption() {
        return apiencryption;
    }

    public void setApiencryption(Long apiencryption) {
        this.apiencryption = apiencryption;
    }

    public boolean isEncryptAllApi() {
        return encryptAllApi;
    }

    public void setEncryptAllApi(boolean encryptAllApi) {
        this.encryptAllApi = encryptAllApi;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Timestamp getModifytime() {
        return modifytime;
    }

    public void setModifytime(Timestamp modifytime) {
        this.modifytime = modifytime;
    }

    public Timestamp getLastenabletime() {
        return lastenabletime;
    }

    public void setLastenabletime(Timestamp lastenabletime) {
        this.lastenabletime = lastenabletime;
    }

    public Timestamp getLaststoptime() {
        return laststoptime;
    }

    public void setLaststoptime(Timestamp laststoptime) {
        this.laststoptime = laststoptime;
    }

    public boolean isEnableAuthExtPlugin() {
        return enableAuthExtPlugin;
    }

    public void setEnableAuthExtPlugin(boolean enableAuthExtPlugin) {
        this.enableAuthExtPlugin = enableAuthExtPlugin;
    }

    public boolean isEnableAgency() {
        return enableAgency;
    }

    public void setEnableAgency(boolean enableAgency) {
        this.enableAgency = enableAgency;
    }

    public boolean isEnhanceToken() {
        return enhanceToken;
    }

    public void setEnhanceToken(boolean enhanceToken) {
        this.enhanceToken = enhanceToken;
    }

    public boolean isSysApp() {
        return sysApp;
    }

    public void setSysApp(boolean sysApp) {
        this.sysApp = sysApp;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public List<Long> getAgentUserIdList() {
        // Returns the stored list itself, not a copy, so changes made through it show in this DTO.
        return agentUserIdList;
    }

    public void setAgentUserIdList(List<Long> agentUserIdList) {
        // Keeps the caller's list, so later changes the caller makes to it show in this DTO too.
        this.agentUserIdList = agentUserIdList;
    }

    public List<BasicAgentUserDto> getBasicAgentUserList() {
        return basicAgentUserList;
    }

    public void setBasicAgentUserList(List<BasicAgentUserDto> basicAgentUserList) {
        this.basicAgentUserList = basicAgentUserList;
    }

    public int getSense() {
        return sense;
    }

    public void setSense(int sense) {
        this.sense = sense;
    }

    public boolean isCreateAgentUser() {
        return createAgentUser;
    }

    public void setCreateAgentUser(boolean createAgentUser) {
        this.createAgentUser = createAgentUser;
    }

    public Long getAgentUserId() {
        return agentUserId;
    }

    public void setAgentUserId(Long agentUserId) {
        this.agentUserId = agentUserId;
    }

    public List<ApiInfoDto> getApiInfoDtoList() {
        return apiInfoDtoList;
    }

    public void setApiInfoDtoList(List<ApiInfoDto> apiInfoDtoList) {
        this.apiInfoDtoList = apiInfoDtoList;
    }

    public List<IpInfoDto> getIpInfoDtoList() {
        return ipInfoDtoList;
    }

    public void setIpInfoDtoList(List<IpInfoDto> ipInfoDtoList) {
        this.ipInfoDtoList = ipInfoDtoList;
    }

    public boolean isGatewayApp() {
        return gatewayApp;
    }

    public void setGatewayApp(boolean gatewayApp) {
        this.gatewayApp = gatewayApp;
    }

    public String getPresetAppid() {
        return presetAppid;
    }

    public void setPresetAppid(String presetAppid) {
        this.presetAppid = presetAppid;
    }

    public String getAccountid() {
        return accountid;
    }

    public void setAccountid(String accountid) {
        this.accountid = accountid;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getGatewayAppid() {
        return gatewayAppid;
    }

    public void setGatewayAppid(String gatewayAppid) {
        this.gatewayAppid = gatewayAppid;
    }

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }
}
