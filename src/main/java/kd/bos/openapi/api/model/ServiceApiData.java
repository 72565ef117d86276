/*
 * Plain bean describing the API being called. Each field is a getter and setter pair with no
 * checks, so text fields start null and flags start false until set. OpenApiRequest carries one
 * instance, and ApiQuery reads its URL.
 */
package kd.bos.openapi.api.model;

/**
 * 被调用API的配置信息，由宿主按API记录填写
 */
public class ServiceApiData {

    /**
     * Used by ApiQuery as the key for looking up the cached API model.
     */
    private String url;
    private String apiId;
    private String appId;
    private String appRealId;
    private String bizObject;
    private String apiOperationType;
    /**
     * False unless set, like saveopNeedCheckPerm below.
     */
    private boolean desensitize;
    private boolean saveopNeedCheckPerm;
    /**
     * Held as text; nothing here parses or checks it.
     */
    private String supportsMultipleTimeZone;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppRealId() {
        return appRealId;
    }

    public void setAppRealId(String appRealId) {
        this.appRealId = appRealId;
    }

    public String getBizObject() {
        return bizObject;
    }

    public void setBizObject(String bizObject) {
        this.bizObject = bizObject;
    }

    public String getApiOperationType() {
        return apiOperationType;
    }

    public void setApiOperationType(String apiOperationType) {
        this.apiOperationType = apiOperationType;
    }

    public boolean isDesensitize() {
        return desensitize;
    }

    public void setDesensitize(boolean desensitize) {
        this.desensitize = desensitize;
    }

    public boolean isSaveopNeedCheckPerm() {
        return saveopNeedCheckPerm;
    }

    public void setSaveopNeedCheckPerm(boolean saveopNeedCheckPerm) {
        this.saveopNeedCheckPerm = saveopNeedCheckPerm;
    }

    public String getSupportsMultipleTimeZone() {
        return supportsMultipleTimeZone;
    }

    public void setSupportsMultipleTimeZone(String supportsMultipleTimeZone) {
        this.supportsMultipleTimeZone = supportsMultipleTimeZone;
    }
}
