/*
 * Exposes two open-platform endpoints under /openapi: one reports which API operations a business
 * object supports, the other returns summary rows for API records picked by id. Both check their
 * single string argument first and answer with CustomApiResult.fail codes (PARAM_MISSING,
 * PARAM_INVALID, NOT_FOUND) before reading any data. Operation discovery reads the object's model
 * type and operation metadata, then merges the built-in ApiOperationType ops with the object's
 * other entity operations. The id lookup loads openapi_apilist records, flattens each into an
 * ordered map and turns the service type code into a name through getServiceTypeName. The class
 * keeps no instance state, only constants.
 */
package kd.bos.openapi.service.custom.open;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.HttpMethod;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 开放平台API
 *
 */
@ApiController(value = "open", desc = "开放平台API")
@ApiMapping("/openapi")
public class OpenApiMetaEntityController implements Serializable {

    /**
     * Resource system type passed to every ResManager.loadKDString call in this class.
     */
    private final static String BOS_OPEN_SERVICE = ResSystemType.SERVICE.getType();

    /**
     * Metadata entity that is queried by number to read the object's modeltype.
     */
    private static final String BOS_ENTITYOBJECT = "bos_entityobject";
    /**
     * 余额表
     */
    private static final String BALANCE_MODEL = "BalanceModel";

    /**
     * Together with BALANCE_MODEL, this is a model type that is only offered the query operation.
     */
    private static final String LOG_BILL_FORM_MODEL = "LogBillFormModel";

    /**
     * Builds the operation list in two passes: first the built-in ApiOperationType ops in enum
     * order, then the entity's remaining entity-type operations in metadata order. For example, an
     * entity with operations save and a custom entity op refreshx yields query, then save if the
     * enum defines it, then refreshx.
     */
    @ApiPostMapping(value = "getEntityOperations",desc = "根据formNumber查询API支持的操作")
    public CustomApiResult<List<String>> getEntityOperations(@ApiParam(value = "实体编码(formNumber)", required = true, example = "\"bd_supplier\"") String formNumber) {
        // A null or blank formNumber is rejected before any query runs.
        if (formNumber == null || formNumber.trim().isEmpty()) {
            return CustomApiResult.fail("PARAM_MISSING", ResManager.loadKDString("formId不能为空", "OpenApiMetaEntityController_0", BOS_OPEN_SERVICE));
        }
        QFilter filter = new QFilter("number", "=", formNumber);
        // queryOne returns null when no metadata row has this number, which leads to NOT_FOUND
        // below.
        DynamicObject metaEntity = QueryServiceHelper.queryOne(BOS_ENTITYOBJECT, "number,modeltype", new QFilter[]{filter});
        if (metaEntity == null) {
            return CustomApiResult.fail("NOT_FOUND", String.format(ResManager.loadKDString("未找到formId为 %1$s 的业务对象", "OpenApiMetaEntityController_1", BOS_OPEN_SERVICE), formNumber));
        }

        String modelType = metaEntity.getString("modeltype");
        // Balance and log-bill models return a query-only list at once, without reading any
        // operation metadata.
        if (BALANCE_MODEL.equals(modelType) || LOG_BILL_FORM_MODEL.equals(modelType)) {
            return CustomApiResult.success(Collections.singletonList(ApiOperationType.QUERY.getOp()));
        }

        // 获取实体的操作
        List<Map<String, Object>> entityOperates = EntityMetadataCache.getDataEntityOperate(formNumber);
        Set<String> entityOpKeys = new HashSet<>();
        // With no operation metadata the set stays empty, so only query passes the filter below.
        if (entityOperates != null) {
            entityOperates.forEach(op -> entityOpKeys.add(op.get("key").toString()));
        }
        // 校验并筛选操作
        List<String> result = new ArrayList<>();
        Set<String> builtInOpKeys = new HashSet<>();
        for (ApiOperationType type : ApiOperationType.values()) {
            String op = type.getOp();
            // Enum constants with an empty op string name no operation and are skipped.
            if (op.isEmpty()) {
                continue;
            }
            // 筛除appendentryrows/deleteentryrows操作
            if ("appendentryrows".equalsIgnoreCase(op)||"deleteentryrows".equalsIgnoreCase(op)) {
                continue;
            }
            // query is always offered. Any other built-in op is offered only when the entity
            // defines an operation with exactly that key; contains is case-sensitive, unlike the
            // check for query.
            if ("query".equalsIgnoreCase(op) || entityOpKeys.contains(op)) {
                result.add(op);
                // The op is recorded here so that the second pass does not add the same key again.
                builtInOpKeys.add(op);
            }
        }
        // 追加其余实体操作
        if(entityOperates!=null){
            // Only operations whose type OperationTypeCache counts as an entity operation are
            // appended. The two skipped entry-row ops never enter builtInOpKeys, so they can still
            // appear here if the entity defines them with such a type.
            List<String> otherOps = entityOperates.stream()
                .filter(opMeta -> {
                    String opKey = (String) opMeta.get("key");
                    String opType = (String) opMeta.get("type");
                    // 仅保留实体操作且非已加入的内置操作
                    return OperationTypeCache.isEntityOperation(opType) && !builtInOpKeys.contains(opKey);
                })
                .map(opMeta -> (String) opMeta.get("key"))
                .collect(Collectors.toList());
            result.addAll(otherOps);
        }
        return CustomApiResult.success(result);
    }

    /**
     * 功能描述：根据api主键ID列表批量获取API信息

     * @param apiIds api主键ID列表，多个用逗号分隔
     * @return API信息列表
     */
    @ApiGetMapping(value = "getApiListByIds",desc = "根据apiIds查询API信息")
    public CustomApiResult<List<Map<String, Object>>> getApiListByIds(@ApiParam(value = "API ID列表（逗号分隔）", required = true, example = "\"2439323307690173440,2459731377988377600\"") String apiIds) {
        if (apiIds == null || apiIds.trim().isEmpty()) {
            return CustomApiResult.fail("PARAM_MISSING", ResManager.loadKDString("apiIds不能为空", "OpenApiMetaEntityController_2", BOS_OPEN_SERVICE));
        }

        // 将逗号分隔的字符串转换为主键列表
        List<Long> idList;
        try {
            idList = new ArrayList<>();
            // Splitting keeps blank pieces, and the loop drops them: " 12, ,34" gives [12, 34]. A
            // single non-numeric piece, as in "12,abc", makes the whole call fail with
            // PARAM_INVALID.
            String[] idStrArray = apiIds.split(",");
            for (String idStr : idStrArray) {
                String trimmedId = idStr.trim();
                if (!trimmedId.isEmpty()) {
                    Long id = Long.parseLong(trimmedId);
                    idList.add(id);
                }
            }
        } catch (NumberFormatException e) {
            return CustomApiResult.fail("PARAM_INVALID", ResManager.loadKDString("apiIds格式不正确，应为逗号分隔的数字ID", "OpenApiMetaEntityController_3", BOS_OPEN_SERVICE));
        }

        // Input made only of commas or blanks, such as ",,", passes the first check but yields no
        // ids.
        if (idList.isEmpty()) {
            return CustomApiResult.fail("PARAM_MISSING", ResManager.loadKDString("apiIds不能为空", "OpenApiMetaEntityController_2", BOS_OPEN_SERVICE));
        }

        // 使用id作为筛选条件
        QFilter idFilter = new QFilter("id", "in", idList);

        // 查询API列表
        DynamicObject[] apiObjects = BusinessDataServiceHelper.load(
            "openapi_apilist",
            "number,name,httpmethod,urlformat,apiservicetype,appid,appid.name",
            new QFilter[]{idFilter});

        // One map is built per loaded record. Ids with no matching record are simply absent, so
        // the list can be shorter than the input.
        List<Map<String, Object>> resultList = new ArrayList<>(apiObjects.length);

        // 遍历API列表并填充数据
        for (DynamicObject apiObj : apiObjects) {
            // LinkedHashMap keeps the output keys in insertion order: id, number, name,
            // httpMethod, urlformat, apiServiceType, appName.
            Map<String, Object> apiMap = new LinkedHashMap<>();
            // id
            apiMap.put("id", apiObj.getPkValue());
            // API编码
            apiMap.put("number", apiObj.getString("number"));
            // API名称
            apiMap.put("name", apiObj.getString("name"));
            //http方法
            HttpMethod httpMethod = HttpMethod.fromCode(apiObj.getString("httpmethod"));
            // When fromCode does not recognise the stored code, the raw code is output instead of
            // a name.
            apiMap.put("httpMethod", httpMethod != null ? httpMethod.getName() : apiObj.getString("httpmethod"));
            // url路径
            apiMap.put("urlformat", apiObj.getString("urlformat"));
            //服务类型
            String apiServiceType = apiObj.getString("apiservicetype");
            apiMap.put("apiServiceType", getServiceTypeName(apiServiceType));
            // 应用名称
            apiMap.put("appName", apiObj.getString("appid.name"));
            resultList.add(apiMap);
        }
        return CustomApiResult.success(resultList);
    }
    /**
     * 根据服务类型代码获取多语言名称，无法识别时返回原代码
     */
    private String getServiceTypeName(String apiServiceType) {
        // Codes 0 to 4 map to localized names. Any other number, a non-numeric value or null falls
        // back to the input unchanged: "7" returns "7", and null returns null because
        // Integer.parseInt throws NumberFormatException on null.
        try {
            int serviceType = Integer.parseInt(apiServiceType);
            switch (serviceType) {
                case 0:
                    return ResManager.loadKDString("实体服务", "OpenApiMetaEntityController_4", BOS_OPEN_SERVICE);
                case 1:
                    return ResManager.loadKDString("AI服务", "OpenApiMetaEntityController_5", BOS_OPEN_SERVICE);
                case 2:
                    return ResManager.loadKDString("自定义服务", "OpenApiMetaEntityController_6", BOS_OPEN_SERVICE);
                case 3:
                    return ResManager.loadKDString("脚本服务", "OpenApiMetaEntityController_7", BOS_OPEN_SERVICE);
                case 4:
                    return ResManager.loadKDString("自定义Servlet", "OpenApiMetaEntityController_8", BOS_OPEN_SERVICE);
                default:
                    return apiServiceType;
            }
        } catch (NumberFormatException e) {
            return apiServiceType;
        }
    }
}
