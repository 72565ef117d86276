/*
 * Declares the form Web API contract, in which every method returns text. Most methods take a form
 * identifier and request data as text. The exceptions are the query methods, which take typed
 * field, sort and window arguments; executeOperationForWeb, which also takes an operation number;
 * callCustomService, which is keyed by app and service name; and executeAICommand, which takes
 * only a command string.
 */
package kd.bos.mservice.webapi;

/**
 * 表单的Web API服务：数据以JSON文本传入与返回
 */
public interface OperationWebApi {

    String delete(String formId, String data);

    String draft(String formId, String data);

    String loadSingle(String formId, String data);

    String save(String formId, String data);

    String batchSave(String formId, String data);

    String statusConvert(String formId, String data);

    String submit(String formId, String data);

    String audit(String formId, String data);

    String unAudit(String formId, String data);

    /**
     * Unlike queryOT, fields and sort fields come as arrays, the rows are bounded by from and to,
     * and fmt is an extra format argument.
     */
    String query(String formId, String[] fields, String filter, String[] orderby, int from, int to, String fmt);

    String queryOT(String formId, String selectFields, String filters, String orderBys, int pageNo, int pageSize);

    /**
     * Same as the six-argument queryOT, plus an isDesensitize flag.
     */
    String queryOT(String formId, String selectFields, String filters, String orderBys, int pageNo, int pageSize, boolean isDesensitize);

    String executeOperationForWeb(String formId, String opNumber, String data);

    String appendEntryRows(String formId, String data);

    String deleteEntryRows(String formId, String data);

    String callCustomService(String appId, String serviceName, String args);

    String executeAICommand(String cmd);
}
