/*
 * Stand-in for the platform's operation types: the entity operations are the ones that change
 * data, i.e. those OperationServiceHelper runs.
 */
package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.List;

public class OperationTypeCache {

    private static final List<String> ENTITY_OPERATIONS = Arrays.asList("save", "delete", "submit", "audit", "unaudit", "enable", "disable");

    public static boolean isEntityOperation(String type) {
        return ENTITY_OPERATIONS.contains(type);
    }
}
