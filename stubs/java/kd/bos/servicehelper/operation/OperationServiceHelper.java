/*
 * Stand-in for the platform's operation service: runs an operation the form's metadata lists, by
 * its key, on records given whole or by id. By type: save inserts or updates (a new record gets
 * its id, set on the given object); delete removes a record not submitted or audited; submit turns
 * status A (or none) into B, audit B into C, unaudit C into A; enable and disable set the "enable"
 * field to "1" or "0" and save. A form without a status field has no status to check.
 *
 * Each record succeeds or fails on its own. A success adds its pk value to getSuccessPkIds (and
 * its bill number to getBillNos, under the pk value's text); a failure (its status does not allow
 * the operation, the id is not found, the write fails) adds an OperateErrorInfo with its pk value,
 * the form as entity key, its bill number (else the pk value) as title and the message to the
 * validate infos. The result is successful when no record failed. An operation the form does not
 * list fails every record with the same message, which is also the result's message. Permissions
 * are granted and there are no edit locks. An operation may name a "validator" in the metadata: a
 * Consumer<DynamicObject> class of the product, or a BiConsumer<DynamicObject, OperateOption> that
 * also reads the operation's options, given each record before the operation runs; what it throws
 * fails that record with its message.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    private static final String SYSTEM = "bos-servicehelper";

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return execute(operationKey, entityNumber, Arrays.asList((Object[]) dataEntities), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        return execute(operationKey, entityNumber, Arrays.asList(pkIds), option);
    }

    private static OperationResult execute(String operationKey, String entityNumber, List<Object> targets, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String opType = null;
        Object validator = null;
        for (Map<String, Object> op : type.getOperations()) {
            if (op.get("key").equals(operationKey)) {
                opType = (String) op.get("type");
                validator = op.get("validator");
            }
        }
        OperationResult result = new OperationResult();
        if (opType == null) {
            result.setSuccess(false);
            result.setMessage(String.format(ResManager.loadKDString("%1$s没有操作%2$s。", "OperationServiceHelper_0", SYSTEM),
                    type.getName(), operationKey));
        }
        String billNo = type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : null;
        for (Object target : targets) {
            DynamicObject record = target instanceof DynamicObject ? (DynamicObject) target
                    : BusinessDataServiceHelper.loadSingle(target, type.getName());
            Object pk = record == null ? DataStore.id(target) : record.getPkValue();
            String message = result.getMessage();
            if (message == null && record == null) {
                message = String.format(ResManager.loadKDString("数据%s不存在或已被删除。", "OperationServiceHelper_1", SYSTEM), pk);
            }
            if (message == null) {
                try {
                    if (validator != null) {
                        validate((String) validator, record, option);
                    }
                    message = run(opType, type, record);
                } catch (RuntimeException e) {
                    message = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                pk = record.getPkValue();
            }
            String number = record != null && billNo != null ? record.getString(billNo) : null;
            if (message == null) {
                result.getSuccessPkIds().add(pk);
                if (number != null) {
                    result.getBillNos().put(String.valueOf(pk), number);
                }
            } else {
                OperateErrorInfo error = new OperateErrorInfo(null, message, pk);
                error.setEntityKey(type.getName());
                error.setTitle(number != null ? number : String.valueOf(pk));
                result.getValidateInfo().add(error);
                result.setSuccess(false);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void validate(String validator, DynamicObject record, OperateOption option) {
        Object instance = TypesContainer.createInstance(validator);
        if (instance instanceof BiConsumer) {
            ((BiConsumer<DynamicObject, OperateOption>) instance).accept(record, option);
        } else {
            ((Consumer<DynamicObject>) instance).accept(record);
        }
    }

    /**
     * Runs the operation on the record; the message when its status does not allow it, else null.
     */
    private static String run(String opType, MainEntityType type, DynamicObject record) {
        if (!OperationTypeCache.isEntityOperation(opType)) {
            return String.format(ResManager.loadKDString("不支持操作类型%s。", "OperationServiceHelper_3", SYSTEM), opType);
        }
        String statusField = type instanceof BillEntityType ? ((BillEntityType) type).getBillStatus() : null;
        String status = statusField == null ? null : record.getString(statusField);
        String from = "submit".equals(opType) ? "A" : "audit".equals(opType) ? "B" : "unaudit".equals(opType) ? "C" : null;
        if (statusField != null && from != null && !from.equals(status == null || status.isEmpty() ? "A" : status)
                || statusField != null && "delete".equals(opType) && ("B".equals(status) || "C".equals(status))) {
            return String.format(ResManager.loadKDString("状态为“%1$s”的数据不能%2$s。", "OperationServiceHelper_2", SYSTEM),
                    caption((ComboProp) type.getProperty(statusField), status), "submit".equals(opType) ? "提交"
                            : "audit".equals(opType) ? "审核" : "unaudit".equals(opType) ? "反审核" : "删除");
        }
        if ("delete".equals(opType)) {
            DataStore.delete(type, record.getPkValue());
            return null;
        }
        if (from != null && statusField != null) {
            record.set(statusField, "submit".equals(opType) ? "B" : "audit".equals(opType) ? "C" : "A");
        } else if ("enable".equals(opType) || "disable".equals(opType)) {
            record.set("enable", "enable".equals(opType) ? "1" : "0");
        }
        DataStore.save(record);
        return null;
    }

    private static Object caption(ComboProp status, String value) {
        for (ValueMapItem item : status.getComboItems()) {
            if (item.getValue().equals(value)) {
                return item.getName();
            }
        }
        return value;
    }
}
