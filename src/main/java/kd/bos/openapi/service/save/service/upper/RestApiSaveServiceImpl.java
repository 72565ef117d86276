/*
 * Adapts the save service interface to RestApiSave. Each call builds a fresh RestApiSave from its
 * arguments and runs one save, returning either an OperationResult or a V3 save result.
 */
package kd.bos.openapi.service.save.service.upper;

import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.result.v3.OpenApiV3SaveResult;
import kd.bos.openapi.service.save.service.RestApiSaveService;

public class RestApiSaveServiceImpl implements RestApiSaveService {


    @Override
    public OperationResult execute(String appId, String formId, List<Map<String, Object>> sourceDatas,
        Map<String,String> options, boolean isInsert) {
        RestApiSave restApiSave = new RestApiSave(appId,formId,sourceDatas,options,isInsert);

        try {
            return restApiSave.executeSave();
        } finally {
            // The release sits in finally, so the page cache is freed even when the save throws;
            // execute2 follows the same pattern.
            restApiSave.releasePageCache();
        }
    }

    @Override
    public OpenApiV3SaveResult execute2(String appId, String formId, List<Map<String, Object>> sourceDatas,
        Map<String,String> options, boolean isInsert) {

        RestApiSave restApiSave = new RestApiSave(appId,formId,sourceDatas,options,isInsert);

        try {
            return restApiSave.executeSave2();
        } finally {
            restApiSave.releasePageCache();
        }
    }
}
