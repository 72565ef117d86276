/*
 * Stand-in for the platform's context of the operation running on the current thread: its app,
 * form and method.
 */
package kd.bos.context;

public class OperationContext {

    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

    private String appId;
    private String formId;
    private String opMethod;

    public static void set(OperationContext context) {
        CURRENT.set(context);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setOpMethod(String opMethod) {
        this.opMethod = opMethod;
    }
}
