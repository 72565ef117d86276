/*
 * Stand-in for the platform's request context. Sign-in is not rebuilt: every request runs as the
 * one user of the one account configured by system properties (kd.account.id, kd.tenant.id,
 * kd.user.id, kd.user.name, kd.org.id, kd.lang); set() installs a context for the current thread.
 */
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::create);

    private String accountId;
    private String tenantId;
    private String userId;
    private String userName;
    private String userOpenId;
    private long orgId;
    private Lang lang;
    private String traceId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    /**
     * A new context of the configured user, with a trace id of its own.
     */
    public static RequestContext create() {
        RequestContext rc = new RequestContext();
        rc.accountId = System.getProperty("kd.account.id", "openapi");
        rc.tenantId = System.getProperty("kd.tenant.id", "openapi");
        rc.userId = System.getProperty("kd.user.id", "100000");
        rc.userName = System.getProperty("kd.user.name", "administrator");
        rc.userOpenId = System.getProperty("kd.user.openid", rc.userId);
        rc.orgId = Long.parseLong(System.getProperty("kd.org.id", "100000"));
        rc.lang = Lang.valueOf(System.getProperty("kd.lang", "zh_CN"));
        rc.traceId = UUID.randomUUID().toString().replace("-", "");
        return rc;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public String getUserOpenId() {
        return userOpenId;
    }

    public long getOrgId() {
        return orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public String getTraceId() {
        return traceId;
    }
}
