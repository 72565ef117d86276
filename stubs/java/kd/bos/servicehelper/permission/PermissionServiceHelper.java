/*
 * Stand-in for the platform's permission service. Permissions are not rebuilt: every check is
 * granted, the user has every organization and no data rule narrows what the user sees.
 */
package kd.bos.servicehelper.permission;

import java.util.Collections;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static boolean hasViewPermission(long userId, String appId, String entityNumber) {
        return true;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber, String permItemId) {
        return new HasPermOrgResult(true, Collections.emptyList());
    }

    /**
     * The filter of the user's data rules on the form, or null when none applies.
     */
    public static QFilter getDataPermWithOrg(long userId, String appId, String entityNumber) {
        return null;
    }
}
