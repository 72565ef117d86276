/*
 * Operations on third-party apps. Nine of them take a ThirdAppDto: most of these return a boolean,
 * findThirdApp returns a list of DTOs, and the two save methods return an ApiCommonResult wrapping
 * an OperationResult.
 */
package kd.bos.openapi.thirdapp;

import java.util.List;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.authorize.model.ApiCommonResult;

/**
 * 第三方应用服务
 */
public interface ThirdAppService {

    boolean createThirdApp(ThirdAppDto thirdAppDto);

    List<ThirdAppDto> findThirdApp(ThirdAppDto thirdAppDto);

    boolean updateThirdApp(ThirdAppDto thirdAppDto);

    boolean updateThirdAppStatus(ThirdAppDto thirdAppDto);

    boolean updateThirdAppEnable(ThirdAppDto thirdAppDto);

    boolean saveThirdApp(ThirdAppDto thirdAppDto);

    boolean deleteThirdApp(ThirdAppDto thirdAppDto);

    ApiCommonResult<OperationResult> saveOpenApi(ThirdAppDto thirdAppDto);

    ApiCommonResult<OperationResult> saveOpenIpInfo(ThirdAppDto thirdAppDto);

    /**
     * This and the two methods below take String identifiers instead of a DTO.
     */
    String genBasicSignToken(String thirdId, String agentUserId, String sysTag, String description);

    boolean enableThirdApp(String thirdId, String thirdAppNumber);

    boolean disableThirdApp(String thirdId, String thirdAppNumber);
}
