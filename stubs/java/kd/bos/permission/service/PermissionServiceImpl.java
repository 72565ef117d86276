/*
 * Stand-in for the platform's permission service: permissions are not rebuilt, so each check is
 * granted.
 */
package kd.bos.permission.service;

import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;

public class PermissionServiceImpl implements PermissionService {

    @Override
    public HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String formId, String permItemId) {
        return new HasPermDimObjResult(true);
    }
}
