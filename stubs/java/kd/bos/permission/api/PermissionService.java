/*
 * Stand-in for the platform's permission service interface.
 */
package kd.bos.permission.api;

public interface PermissionService {

    /**
     * The organizations in which the user holds the permission item on the form of the app.
     */
    HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String formId, String permItemId);
}
