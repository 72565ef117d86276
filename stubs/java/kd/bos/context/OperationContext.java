/*
 * Stand-in for the platform's context of the operation running on the current thread: its app,
 * form and method. Nothing here reads it, so it keeps none of them.
 */
package kd.bos.context;

public class OperationContext {

    public static void set(OperationContext context) {
    }

    public void setAppId(String appId) {
    }

    public void setFormId(String formId) {
    }

    public void setOpMethod(String opMethod) {
    }
}
