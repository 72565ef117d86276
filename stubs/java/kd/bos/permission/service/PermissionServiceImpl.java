/*
 * Stand-in for the platform's permission service: permissions are not rebuilt, so each check is
 * granted: every record may be viewed and every field read.
 */
package kd.bos.permission.service;

import java.util.Collections;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;

public class PermissionServiceImpl implements PermissionService {

    @Override
    public HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String formId, String permItemId) {
        return new HasPermDimObjResult(true);
    }

    @Override
    public QFilter getViewPermFilter(long userId, String appId, String entityName) {
        return null;
    }

    @Override
    public Map<Long, FieldControlRule> getAllFieldControlRule(Long userId, String entityId) {
        return Collections.emptyMap();
    }
}
