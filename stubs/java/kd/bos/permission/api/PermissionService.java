/*
 * Stand-in for the platform's permission service interface.
 */
package kd.bos.permission.api;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public interface PermissionService {

    /**
     * The organizations in which the user holds the permission item on the form of the app.
     */
    HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String formId, String permItemId);

    /**
     * The filter of the records of the form the user may view, or null when every record may be
     * viewed.
     */
    QFilter getViewPermFilter(long userId, String appId, String entityName);

    /**
     * The field control rules of the form for the user, by organization id.
     */
    Map<Long, FieldControlRule> getAllFieldControlRule(Long userId, String entityId);
}
