/*
 * Manages third-party application records of the "third_app" entity: it validates and creates
 * them, reads them back into ThirdAppDto, updates all fields or only status or enable, deletes
 * them, and rewrites their API, IP and basic-auth entry lists. Almost every write builds an
 * OperateOption with "mutex_ignoremodify" and, when requested, "ishasright", and runs
 * OperationServiceHelper.executeOperate. Most callers pass the result through check, which turns
 * any failure into an OpenApiException. saveThirdApp dispatches to create or update. When asked,
 * it then reloads the app through findThirdApp so that createAgentUser has the new id for its
 * direct SQL inserts. Lookups by id and number are OR-combined, so one call can load, change or
 * delete more than one record.
 */
package kd.bos.openapi.service.thirdapp.impl;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.ProductLineUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.thirdapp.ApiInfoDto;
import kd.bos.openapi.thirdapp.BasicAgentUserDto;
import kd.bos.openapi.thirdapp.IpInfoDto;
import kd.bos.openapi.thirdapp.ThirdAppDto;
import kd.bos.openapi.thirdapp.ThirdAppService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

/**
 * @desc: 提供第三方应用管理的服务 
 */
public class ThirdAppServiceImpl implements ThirdAppService {

	private static Log logger = LogFactory.getLog(ThirdAppServiceImpl.class);
	/**
	 * Strategy type id that genBasicSignToken looks for among the app's "strategy" entries and
	 * adds when none matches.
	 */
	private static final Long BASICAUTH_STRATEGY_ID = 1651449551145428992L;
	
	/**
	 * Field list loaded by findThirdApp. Every property that findThirdApp reads must appear here,
	 * including the entryentity_basicauth sub-fields used to build the agent user list. A new DTO
	 * mapping therefore needs its field added here as well.
	 */
	private String selectField = "id,number,name,status,enable,isbasicauth,syspwd,is_digest,publickey,"
			+ "jwtasymmetic,jwt_type,securitypublickey,is_signature,sign_type,signature_key,allowallapi,"
			+ "allowip,apiencryption,encryptallapi,creator,createtime,modifier,modifytime,lastenabletime,"
			+ "laststoptime,entryentity_basicauth.basesigncode,entryentity_basicauth.agentuserid,"
			+ "srctype,isagencyuser,authpluginenable,agencyuser,isenhancetoken,is_sys_app"; // 查询的字段
	
	/**
	 * Appended to selectField with a comma only when isXingKongProductLine() is true. findThirdApp
	 * reads these fields only under the same condition.
	 */
	private String xk_selectField="isgatewayapp,accountid,identity,is_preset,presetappid,appkey,gatewayappid"; //星空产品线额外查询的字段
	
	/**
	 * Checks run in order and the first failure throws Data_Invalid. Number and name must be
	 * non-empty, and the access token must pass the complexity rule unless isold is "1". Status
	 * must be set, and no "third_app" may already use the number. Each enabled auth mode needs its
	 * key, and enhanced token needs agency enabled plus agent users. Only createThirdApp calls
	 * this, and it does so outside its try block, so these exceptions reach the caller unwrapped.
	 */
	private void saveValidate(ThirdAppDto thirdAppDto) {
		
		if (StringUtil.isEmpty(thirdAppDto.getNumber())) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("保存第三方应用参数%s为空,请检查。", "ThirdAppServiceImpl_0", ResSystemType.SERVICE.getType(), "thirdAppDto.number"));
		}
		if (StringUtil.isEmpty(thirdAppDto.getName())) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("保存第三方应用参数%s为空,请检查。", "ThirdAppServiceImpl_0", ResSystemType.SERVICE.getType(), "thirdAppDto.name"));
		}
		// 密码长度16-50位，需为数字+大小写字母+特殊符号组合
		if ("1".equalsIgnoreCase(thirdAppDto.getIsold())
				|| (!StringUtil.isEmpty(thirdAppDto.getAccessToken()) && thirdAppDto.getAccessToken().matches(
						"^(?![A-Za-z0-9_]+$)(?![a-z0-9_\\W]+$)(?![A-Za-z_\\W]+$)(?![A-Z0-9_\\W]+$)[a-zA-Z0-9_\\W]{16,50}$"))) {
			// 校验通过，继续后续校验
		} else {
			// Reached when isold is not "1" (compared case-insensitively) and the token is empty
			// or fails the pattern. The pattern allows 16–50 characters and, through four
			// lookaheads, needs a non-word character, an upper-case letter, a digit and a
			// lower-case letter. Underscore falls in every class, so it never counts as the
			// special character. For example, "Abcdefgh12345678" fails for having no special
			// character, while "Abcdefgh1234567!" (16 characters) passes.
			throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("%s不符合密码复杂性及长度要求（16~50位字符，大小写及数字、特殊符号混合）。", "ThirdAppServiceImpl_2", ResSystemType.SERVICE.getType(), "thirdAppDto.accessToken"));
		}
		if (StringUtil.isEmpty(thirdAppDto.getStatus())) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("保存第三方应用参数%s为空,请检查。", "ThirdAppServiceImpl_0", ResSystemType.SERVICE.getType(), "thirdAppDto.status"));
		}
		// 按编号校验是否存在，存在则不允许新增
		boolean exists = QueryServiceHelper.exists("third_app", new QFilter[] { new QFilter("number", "=", thirdAppDto.getNumber()) });
		// Uniqueness is checked by number only, so createThirdApp never adds a second app with an
		// existing number.
		if (exists) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("系统已存在编码为 %s 的第三方应用，无法新增。", "ThirdAppServiceImpl_1", ResSystemType.SERVICE.getType(), thirdAppDto.getNumber()));
		}
		// A key is required only when its auth mode is enabled, which matches createThirdApp
		// writing each key only in that case.
		if (thirdAppDto.isDigestAuthEnable() && StringUtil.isEmpty(thirdAppDto.getDigestSignKey())) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("保存第三方应用参数%s为空,请检查。", "ThirdAppServiceImpl_0", ResSystemType.SERVICE.getType(), "thirdAppDto.digestSignKey"));
		}
		if (thirdAppDto.isJwtAuthEnable() && StringUtil.isEmpty(thirdAppDto.getJwtShaKey())) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("保存第三方应用参数%s为空,请检查。", "ThirdAppServiceImpl_0", ResSystemType.SERVICE.getType(), "thirdAppDto.jwtShaKey"));
		}
		if (thirdAppDto.isSignAuthEnable() && StringUtil.isEmpty(thirdAppDto.getSignShaKey())) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("保存第三方应用参数%s为空,请检查。", "ThirdAppServiceImpl_0", ResSystemType.SERVICE.getType(), "thirdAppDto.signShaKey"));
		}
		// 校验增强型Token的启用的前置条件：启用代理用户并维护接口代理用户
		if ((thirdAppDto.isEnhanceToken() && !thirdAppDto.isEnableAgency())
				|| (thirdAppDto.isEnableAgency() && thirdAppDto.isEnhanceToken()
						&& CollectionUtil.isEmpty(thirdAppDto.getAgentUserIdList()))) {
			// Enhanced token is rejected when agency is off, or when agency is on but the agent
			// user id list is empty. updateThirdApp repeats the same rule.
			throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("使用增强型Token认证，必须先启用代理用户控制并维护接口代理用户。", "AccessTokenUpdateServiceImpl_1", "bos-open-formplugin"));
		}
		

	}

	/**
	 * Flag fields are stored as "1"/"0" strings, and the read side uses getBoolean on them.
	 */
	private String getTrueFalseString(boolean params) {
		return params ? "1" : "0";
	}
	
	/**
	 * Validates the DTO, fills a new "third_app" object field by field, attaches agency users, and
	 * runs the "save" operation. It returns true on success; it never returns false, because every
	 * failure throws.
	 */
	@Override
	public boolean createThirdApp(ThirdAppDto thirdAppDto) {

		// 进行简单非空参数校验
		saveValidate(thirdAppDto);

		// Any exception inside, including the one thrown by check, is logged and rethrown as
		// Data_Invalid with the original message appended and the cause kept.
		try {
			// 初始化来源为1
			String srcType = StringUtil.isNotEmpty(thirdAppDto.getSrcType()) ? thirdAppDto.getSrcType() : "1";

			// srctype falls back to "1" when the DTO leaves it empty.
			DynamicObject app = BusinessDataServiceHelper.newDynamicObject("third_app");
			app.set("number", thirdAppDto.getNumber());
			app.set("name", thirdAppDto.getName());
			app.set("status", thirdAppDto.getStatus());
			app.set("srctype", srcType);
			app.set("enable", getTrueFalseString(thirdAppDto.isEnable()));
			app.set("isbasicauth", getTrueFalseString(thirdAppDto.isBasicAuthEnable()));
			// The access token is stored as passed in, whereas the digest, JWT and signature keys
			// below go through EncrypterFactory's encrypter.
			app.set("syspwd", thirdAppDto.getAccessToken());
			app.set("is_digest", getTrueFalseString(thirdAppDto.isDigestAuthEnable()));
			// Each auth key is encoded and written only when its mode is on. Otherwise the field
			// keeps the new object's default.
			if (thirdAppDto.isDigestAuthEnable()) {
				app.set("publickey", EncrypterFactory.getEncrypter().encode(thirdAppDto.getDigestSignKey()));
			}
			app.set("jwtasymmetic", getTrueFalseString(thirdAppDto.isJwtAuthEnable()));
			if (thirdAppDto.isJwtAuthEnable()) {
				// A null JWT sign type defaults to 1; sign_type at the later step uses the same
				// default.
				app.set("jwt_type",
						thirdAppDto.getJwtSignType() == null ? Long.valueOf(1) : thirdAppDto.getJwtSignType());
				app.set("securitypublickey", EncrypterFactory.getEncrypter().encode(thirdAppDto.getJwtShaKey()));
			}
			app.set("is_signature", getTrueFalseString(thirdAppDto.isSignAuthEnable()));
			if (thirdAppDto.isSignAuthEnable()) {
				app.set("sign_type",
						thirdAppDto.getSignType() == null ? Long.valueOf(1) : thirdAppDto.getSignType());
				app.set("signature_key", EncrypterFactory.getEncrypter().encode(thirdAppDto.getSignShaKey()));
			}

			app.set("allowallapi", getTrueFalseString(thirdAppDto.isAllowallapi()));
			app.set("allowip", getTrueFalseString(thirdAppDto.isAllowip()));
			app.set("apiencryption", thirdAppDto.getApiencryption());
			app.set("encryptallapi", getTrueFalseString(thirdAppDto.isEncryptAllApi()));
			app.set("creator", thirdAppDto.getCreator());
			app.set("createtime", thirdAppDto.getCreateTime());
			app.set("modifier", thirdAppDto.getModifier());
			app.set("modifytime", thirdAppDto.getModifytime());
			app.set("lastenabletime", thirdAppDto.getLastenabletime());
			app.set("laststoptime", thirdAppDto.getLaststoptime());

			// 启用授权认证执行插件
			app.set("authpluginenable", getTrueFalseString(thirdAppDto.isEnableAuthExtPlugin()));

			// 启用代理用户控制
			app.set("isagencyuser", getTrueFalseString(thirdAppDto.isEnableAgency()));

			// 启用增强型Token，开启后，将使用增强型Token规则进行校验。
			app.set("isenhancetoken", getTrueFalseString(thirdAppDto.isEnhanceToken()));

			//是否系统内应用
			app.set("is_sys_app", getTrueFalseString(thirdAppDto.isSysApp()));

			// 保存代理用户
			if (CollectionUtil.isNotEmpty(thirdAppDto.getAgentUserIdList())) {
				// The given ids are resolved against bos_user, so ids with no user row produce no
				// entry, and a repeated id yields one row because the "in" query returns each user
				// once. Each row is built from the agencyuser collection's own entry type with its
				// "fbasedataid" set to the user object. The whole collection is then replaced.
				DynamicObjectCollection agencyuserColl = app.getDynamicObjectCollection("agencyuser");
				DynamicObject[] bosUserDyObjs = BusinessDataServiceHelper.load("bos_user", "id",
						new QFilter[] { new QFilter("id", "in", thirdAppDto.getAgentUserIdList()) });
				DynamicObjectCollection agencyUsers = new DynamicObjectCollection();
				for (final DynamicObject userDyObj : bosUserDyObjs) {
					final DynamicObject tempDyObj = new DynamicObject(agencyuserColl.getDynamicObjectType());
					tempDyObj.set("fbasedataid", userDyObj);
					agencyUsers.add(tempDyObj);
				}
				app.set("agencyuser", agencyUsers);
			}

			// "ishasright" is added only when the DTO says the caller already has the right.
			// "mutex_ignoremodify" is always set.
			OperateOption option = OperateOption.create();
			if (thirdAppDto.isHasRight()) {
				option.setVariableValue("ishasright", String.valueOf(true));
			}
			option.setVariableValue("mutex_ignoremodify", "true");
			// The operation runs against the entity name taken from the object itself, which is
			// "third_app" here.
			OperationResult result = OperationServiceHelper.executeOperate("save", app.getDataEntityType().getName(),
					new DynamicObject[] { app }, option);

			check(result);

			return true;
		} catch (Exception e) {
			logger.error("error:" + e.getMessage(), e);
			throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("保存第三方应用异常%s,请检查。", "ThirdAppServiceImpl_3", ResSystemType.SERVICE.getType(), e.getMessage()), e);
		}
	}
	
	/**
	 * Returns silently on success. On failure, it joins every error or validation info as "title
	 * message" lines separated by CRLF and throws HTTP_INTERNAL_ERROR. For example, two infos give
	 * "T1 M1\r\nT2 M2". When no infos exist, it uses rs.getMessage() as the text instead.
	 */
	public static void check(OperationResult rs) {
		if (!rs.isSuccess()) {
			StringBuilder sb = new StringBuilder();
			for (IOperateInfo op : rs.getAllErrorOrValidateInfo()) {
				if (sb.length() > 0) {
					sb.append("\r\n");
				}

				sb.append(op.getTitle()).append(' ').append(op.getMessage());
			}

			if (sb.length() == 0) {
				throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, rs.getMessage());
			}

			throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, sb.toString());
		}
	}

	/**
	 * Loads apps by number only (the id is ignored) and maps each into a new DTO. It returns an
	 * immutable empty list when nothing matches.
	 */
	@Override
	public List<ThirdAppDto> findThirdApp(ThirdAppDto thirdAppDto) {

		// 将查询条件添加到参数中
		QFilter[] params = new QFilter[] { new QFilter("number", "=", thirdAppDto.getNumber()) };
		// The product line decides both the field list loaded here and whether the extra
		// properties are copied below, so the two stay consistent.
		boolean xingKongProductLine = ProductLineUtil.isXingKongProductLine();
		String queryField = xingKongProductLine?(selectField + ',' + xk_selectField):selectField;
		// 查询返回数据
		DynamicObject[] thirdApps = BusinessDataServiceHelper.load("third_app", queryField, params);

		if (thirdApps == null || thirdApps.length == 0) {
			return Collections.emptyList();
		}

		List<ThirdAppDto> thirdAppDtoList = new ArrayList<>(10);
		ThirdAppDto dto;

		for (DynamicObject thirdApp : thirdApps) {
			dto = new ThirdAppDto();
			dto.setId(thirdApp.getLong("id"));
			dto.setName(thirdApp.getString("name"));
			dto.setNumber(thirdApp.getString("number"));
			dto.setStatus(thirdApp.getString("status"));
			dto.setEnable(thirdApp.getBoolean("enable"));
			dto.setBasicAuthEnable(thirdApp.getBoolean("isbasicauth"));
			dto.setAccessToken(thirdApp.getString("syspwd"));
			dto.setDigestAuthEnable(thirdApp.getBoolean("is_digest"));
			dto.setDigestSignKey(thirdApp.getString("publickey"));
			dto.setJwtAuthEnable(thirdApp.getBoolean("jwtasymmetic"));
			dto.setJwtSignType(thirdApp.getLong("jwt_type"));
			dto.setJwtShaKey(thirdApp.getString("securitypublickey"));
			dto.setSignAuthEnable(thirdApp.getBoolean("is_signature"));
			dto.setSignType(thirdApp.getLong("sign_type"));
			dto.setSignShaKey(thirdApp.getString("signature_key"));
			dto.setAllowallapi(thirdApp.getBoolean("allowallapi"));
			dto.setAllowip(thirdApp.getBoolean("allowip"));
			dto.setApiencryption(thirdApp.getLong("apiencryption"));
			dto.setEncryptAllApi(thirdApp.getBoolean("encryptallapi"));
			dto.setCreator(thirdApp.getLong("creator.id"));
			dto.setCreateTime(new Timestamp(thirdApp.getDate("createtime").getTime()));
			dto.setModifier(thirdApp.getLong("modifier.id"));
			dto.setModifytime(new Timestamp(thirdApp.getDate("modifytime").getTime()));
			// lastenabletime and laststoptime may be unset and then map to null. createtime and
			// modifytime are converted directly.
			dto.setLastenabletime(thirdApp.getDate("lastenabletime") == null ? null
					: new Timestamp(thirdApp.getDate("lastenabletime").getTime()));
			dto.setLaststoptime(thirdApp.getDate("laststoptime") == null ? null
					: new Timestamp(thirdApp.getDate("laststoptime").getTime()));
			dto.setSrcType(thirdApp.getString("srctype"));
			// 启用代理用户控制
			dto.setEnableAgency(thirdApp.getBoolean("isagencyuser"));
			// 启用授权认证执行插件
			dto.setEnableAuthExtPlugin(thirdApp.getBoolean("authpluginenable"));
			// 是否使用增强型Token认证：true-使用，false-不使用
			dto.setEnhanceToken(thirdApp.getBoolean("isenhancetoken"));
			// 是否系统内应用
			dto.setSysApp(thirdApp.getBoolean("is_sys_app"));
			// 星空产品线的信息
			if (xingKongProductLine) {
				dto.setGatewayApp(thirdApp.getBoolean("isgatewayapp"));
				dto.setPresetAppid(thirdApp.getString("presetappid"));
				dto.setAccountid(thirdApp.getString("accountid"));
				dto.setIdentity(thirdApp.getString("identity"));
				dto.setAppkey(thirdApp.getString("appkey"));
				dto.setGatewayAppid(thirdApp.getString("gatewayappid"));
				dto.setPreset(thirdApp.getBoolean("is_preset"));
			}
			// For each basic-auth entry, the secret key is the decoded basesigncode signed with
			// the current request's account id. genBasicSignToken returns the same derivation for
			// an existing code, so the value shown here equals the token issued earlier for this
			// account.
			DynamicObjectCollection dynamicObjectCollection = thirdApp.getDynamicObjectCollection("entryentity_basicauth");
			if (dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty()) {
				List<BasicAgentUserDto> agentUserList = new ArrayList<>();
				dynamicObjectCollection.forEach(agentUser -> {
					BasicAgentUserDto agentUserDto = new BasicAgentUserDto();
					// 基础认证代理用户ID
					agentUserDto.setUserId(agentUser.getLong("agentuserid.id"));
					// 基础认证加密密钥
					agentUserDto.setSecretKey(EncryptUtil.genSignWithAccountId(
							EncryptUtil.decode(agentUser.getString("basesigncode")), RequestContext.get()
									.getAccountId()));
					agentUserList.add(agentUserDto);
				});
				dto.setBasicAgentUserList(agentUserList);
			}
			// 代理用户（多选基础资料）的ID集合
			MulBasedataDynamicObjectCollection agencyUser = (MulBasedataDynamicObjectCollection) thirdApp.get("agencyuser");
			if (dto.isEnableAgency() && CollectionUtil.isNotEmpty(agencyUser)) {
				List<Long> userList = new ArrayList<>();
				agencyUser.forEach(agency -> {
					userList.add(agency.getLong("fbasedataid_id"));
				});
				dto.setAgentUserIdList(userList);
			}

			thirdAppDtoList.add(dto);
		}

		return thirdAppDtoList;
	}

	/**
	 * Needs an id or a number. It loads every app matching number OR id and changes only the
	 * fields whose DTO value differs, then saves all loaded apps in one "save" operation. It
	 * returns false when nothing matches and true after a successful save; failures throw through
	 * check.
	 */
	@Override
	public boolean updateThirdApp(ThirdAppDto thirdAppDto) {

		if (thirdAppDto.getId() == null && StringUtil.isEmpty(thirdAppDto.getNumber())) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("更新第三方应用ID或编码参数为空,请检查。", "ThirdAppServiceImpl_4", ResSystemType.SERVICE.getType()));
		}

		// 将查询条件添加到参数中
		QFilter qFilter = new QFilter("number", "=", thirdAppDto.getNumber());
		qFilter.or(new QFilter("id", "=", thirdAppDto.getId()));
		// 查询返回数据
		DynamicObject[] thirdApps = BusinessDataServiceHelper.load("third_app",
				"number,name,status,enable,isbasicauth,syspwd,is_digest,publickey,"
						+ "jwtasymmetic,jwt_type,securitypublickey,is_signature,sign_type,signature_key,allowallapi,"
						+ "allowip,apiencryption,encryptallapi,creator,createtime,modifier,modifytime,lastenabletime,"
						+ "laststoptime,srctype,isagencyuser,authpluginenable,isenhancetoken,agencyuser,is_sys_app",
				qFilter.toArray());

		if (thirdApps == null || thirdApps.length == 0) {
			return false;
		}

		for (DynamicObject thirdApp : thirdApps) {
			// 更新 编码，名称，状态
			if (StringUtil.isNotEmpty(thirdAppDto.getNumber())
					&& !thirdAppDto.getNumber().equals(thirdApp.getString("number"))) {
				thirdApp.set("number", thirdAppDto.getNumber());
			}

			if (StringUtil.isNotEmpty(thirdAppDto.getName())
					&& !thirdAppDto.getName().equals(thirdApp.getString("name"))) {
				thirdApp.set("name", thirdAppDto.getName());
			}

			if (StringUtil.isNotEmpty(thirdAppDto.getStatus())
					&& !thirdAppDto.getStatus().equals(thirdApp.getString("status"))) {
				thirdApp.set("status", thirdAppDto.getStatus());
			}

			// Boolean flags always take the DTO value, so a caller must send the current value of
			// every flag it does not mean to change.
			if (thirdApp.getBoolean("enable") != thirdAppDto.isEnable()) {
				thirdApp.set("enable", getTrueFalseString(thirdAppDto.isEnable()));
			}

			if (thirdApp.getBoolean("isbasicauth") != thirdAppDto.isBasicAuthEnable()) {
				thirdApp.set("isbasicauth", getTrueFalseString(thirdAppDto.isBasicAuthEnable()));
			}

			// The token is skipped when isold is "1" or the token is empty. Otherwise the salted
			// hash of the new token is compared with the stored syspwd. Only when they differ is
			// the complexity pattern applied: a passing token is stored, and a failing one throws
			// before anything is saved.
			if (!"1".equalsIgnoreCase(thirdAppDto.getIsold())
					&& StringUtil.isNotEmpty(thirdAppDto.getAccessToken())) {
				String newPwd = PasswordEncryptUtil.getEncryptePasswordWithSalt(thirdAppDto.getAccessToken());
				if (!newPwd.equals(thirdApp.getString("syspwd"))) {
					if (thirdAppDto.getAccessToken().matches(
							"^(?![A-Za-z0-9_]+$)(?![a-z0-9_\\W]+$)(?![A-Za-z_\\W]+$)(?![A-Z0-9_\\W]+$)[a-zA-Z0-9_\\W]{16,50}$")) {
						thirdApp.set("syspwd", thirdAppDto.getAccessToken());
					} else {
						throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("%s不符合密码复杂性及长度要求（16~50位字符，大小写及数字、特殊符号混合）。", "ThirdAppServiceImpl_2", ResSystemType.SERVICE.getType(), "thirdAppDto.accessToken"));
					}
				}
			}

			if (thirdApp.getBoolean("is_digest") != thirdAppDto.isDigestAuthEnable()) {
				thirdApp.set("is_digest", getTrueFalseString(thirdAppDto.isDigestAuthEnable()));
			}

			// Keys are compared against the stored value and re-encoded whenever they differ.
			if (!thirdApp.getString("publickey").equals(thirdAppDto.getDigestSignKey())) {
				thirdApp.set("publickey", EncrypterFactory.getEncrypter().encode(thirdAppDto.getDigestSignKey()));
			}

			if (thirdApp.getBoolean("jwtasymmetic") != thirdAppDto.isJwtAuthEnable()) {
				thirdApp.set("jwtasymmetic", getTrueFalseString(thirdAppDto.isJwtAuthEnable()));
			}

			// A null JWT sign type in the DTO keeps the stored value; sign_type and apiencryption
			// follow the same rule below.
			if (thirdAppDto.getJwtSignType() != null
					&& thirdAppDto.getJwtSignType() != thirdApp.getLong("jwt_type")) {
				thirdApp.set("jwt_type", thirdAppDto.getJwtSignType());
			}

			if (!thirdApp.getString("securitypublickey").equals(thirdAppDto.getJwtShaKey())) {
				thirdApp.set("securitypublickey",
						EncrypterFactory.getEncrypter().encode(thirdAppDto.getJwtShaKey()));
			}

			if (thirdApp.getBoolean("is_signature") != thirdAppDto.isSignAuthEnable()) {
				thirdApp.set("is_signature", getTrueFalseString(thirdAppDto.isSignAuthEnable()));
			}

			if (thirdAppDto.getSignType() != null
					&& thirdAppDto.getSignType() != thirdApp.getLong("sign_type")) {
				thirdApp.set("sign_type", thirdAppDto.getSignType());
			}

			if (!thirdApp.getString("signature_key").equals(thirdAppDto.getSignShaKey())) {
				thirdApp.set("signature_key",
						EncrypterFactory.getEncrypter().encode(thirdAppDto.getSignShaKey()));
			}

			if (thirdApp.getBoolean("allowallapi") != thirdAppDto.isAllowallapi()) {
				thirdApp.set("allowallapi", getTrueFalseString(thirdAppDto.isAllowallapi()));
			}

			if (thirdApp.getBoolean("allowip") != thirdAppDto.isAllowip()) {
				thirdApp.set("allowip", getTrueFalseString(thirdAppDto.isAllowip()));
			}

			if (thirdAppDto.getApiencryption() != null
					&& !thirdAppDto.getApiencryption().equals(thirdApp.getLong("apiencryption"))) {
				thirdApp.set("apiencryption", thirdAppDto.getApiencryption());
			}

			if (thirdApp.getBoolean("encryptallapi") != thirdAppDto.isEncryptAllApi()) {
				thirdApp.set("encryptallapi", getTrueFalseString(thirdAppDto.isEncryptAllApi()));
			}

			// srctype is replaced only when the stored value is non-empty and differs. A record
			// whose srctype is empty keeps it empty.
			if (StringUtil.isNotEmpty(thirdApp.getString("srctype"))
					&& !thirdApp.getString("srctype").equals(thirdAppDto.getSrcType())) {
				thirdApp.set("srctype", thirdAppDto.getSrcType());
			}

			// The modifier is always overwritten, and modifytime defaults to the current time when
			// the DTO has none.
			thirdApp.set("modifier", thirdAppDto.getModifier());
			thirdApp.set("modifytime",
					thirdAppDto.getModifytime() == null ? new Timestamp(new Date().getTime())
							: thirdAppDto.getModifytime());

			// Last enable and stop times are copied unconditionally, so a null in the DTO clears
			// them.
			thirdApp.set("lastenabletime", thirdAppDto.getLastenabletime());

			thirdApp.set("laststoptime", thirdAppDto.getLaststoptime());
			
			if (thirdApp.getBoolean("authpluginenable") != thirdAppDto.isEnableAuthExtPlugin()) {
				// 启用授权认证执行插件
				thirdApp.set("authpluginenable", getTrueFalseString(thirdAppDto.isEnableAuthExtPlugin()));
			}
			
			if (thirdApp.getBoolean("is_sys_app") != thirdAppDto.isSysApp()) {
				// 是否为系统内应用
				thirdApp.set("is_sys_app", getTrueFalseString(thirdAppDto.isSysApp()));
			}

			if (thirdApp.getBoolean("isagencyuser") != thirdAppDto.isEnableAgency()) {
				// 启用代理用户控制
				thirdApp.set("isagencyuser", getTrueFalseString(thirdAppDto.isEnableAgency()));
			}

			if (thirdApp.getBoolean("isenhancetoken") != thirdAppDto.isEnhanceToken()) {
				// 启用增强型Token，开启后，将使用增强型Token规则进行校验。
				thirdApp.set("isenhancetoken", getTrueFalseString(thirdAppDto.isEnhanceToken()));
			}

			// 校验增强型Token的启用的前置条件：启用代理用户并维护接口代理用户
			if ((thirdAppDto.isEnhanceToken() && !thirdAppDto.isEnableAgency())
					|| (thirdAppDto.isEnableAgency() && thirdAppDto.isEnhanceToken()
							&& CollectionUtil.isEmpty(thirdAppDto.getAgentUserIdList()))) {
				// The enhanced-token rule is checked after the fields are set but before any save,
				// so a violation leaves the stored data untouched.
				throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("使用增强型Token认证，必须先启用代理用户控制并维护接口代理用户。", 
						"AccessTokenUpdateServiceImpl_1", "bos-open-formplugin"));
			}

			// 保存代理用户
			if (CollectionUtil.isNotEmpty(thirdAppDto.getAgentUserIdList())) {
				// Agency users are rebuilt only when the DTO list is non-empty. An empty or null
				// list keeps the existing rows rather than clearing them.
				DynamicObjectCollection agencyUserColl = thirdApp.getDynamicObjectCollection("agencyuser");
				DynamicObject[] bosUserDyObjs = BusinessDataServiceHelper.load("bos_user", "id",
						new QFilter[] { new QFilter("id", "in", thirdAppDto.getAgentUserIdList()) });
				DynamicObjectCollection agencyUsers = new DynamicObjectCollection();
				for (final DynamicObject userDyObj : bosUserDyObjs) {
					final DynamicObject tempDyObj = new DynamicObject(agencyUserColl.getDynamicObjectType());
					tempDyObj.set("fbasedataid", userDyObj);
					agencyUsers.add(tempDyObj);
				}
				thirdApp.set("agencyuser", agencyUsers);
			}

		}

		OperateOption option = OperateOption.create();
		if (thirdAppDto.isHasRight()) {
			option.setVariableValue("ishasright", String.valueOf(true));
		}
		option.setVariableValue("mutex_ignoremodify", "true");
		// The entity name comes from the first loaded record, and all matched records are saved in
		// one operation.
		OperationResult result = OperationServiceHelper.executeOperate("save",
				thirdApps[0].getDataEntityType().getName(), thirdApps, option);

		check(result);

		return true;
	}

	/**
	 * Requires status and modifier. On every app matching number OR id, it sets only status,
	 * modifier and modifytime (the current time when none is given), then saves. It returns false
	 * when nothing matches.
	 */
	@Override
	public boolean updateThirdAppStatus(ThirdAppDto thirdAppDto) {

		if (StringUtil.isEmpty(thirdAppDto.getStatus())) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("保存第三方应用参数%s为空,请检查。", "ThirdAppServiceImpl_0", ResSystemType.SERVICE.getType(), "thirdAppDto.status"));
		}

		if (thirdAppDto.getModifier() == null) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("保存第三方应用参数%s为空,请检查。", "ThirdAppServiceImpl_0", ResSystemType.SERVICE.getType(), "thirdAppDto.modifier"));
		}

		// 将查询条件添加到参数中
		QFilter qFilter = new QFilter("number", "=", thirdAppDto.getNumber());
		qFilter.or(new QFilter("id", "=", thirdAppDto.getId()));
		// 查询返回数据
		DynamicObject[] thirdApps = BusinessDataServiceHelper.load("third_app",
				"number,name,status,enable,creator,createtime,modifier,modifytime", qFilter.toArray());

		if (thirdApps == null || thirdApps.length == 0) {
			return false;
		}

		for (DynamicObject thirdApp : thirdApps) {
			thirdApp.set("status", thirdAppDto.getStatus());
			thirdApp.set("modifier", thirdAppDto.getModifier());
			thirdApp.set("modifytime",
					thirdAppDto.getModifytime() == null ? new Timestamp(new Date().getTime())
							: thirdAppDto.getModifytime());
		}

		OperateOption option = OperateOption.create();
		if (thirdAppDto.isHasRight()) {
			option.setVariableValue("ishasright", String.valueOf(true));
		}
		option.setVariableValue("mutex_ignoremodify", "true");
		OperationResult result = OperationServiceHelper.executeOperate("save",
				thirdApps[0].getDataEntityType().getName(), thirdApps, option);

		check(result);

		return true;
	}

	/**
	 * Requires modifier. On every app matching number OR id, it sets the enable flag as "1"/"0"
	 * along with modifier and modifytime, then saves. It returns false when nothing matches.
	 */
	@Override
	public boolean updateThirdAppEnable(ThirdAppDto thirdAppDto) {

		if (thirdAppDto.getModifier() == null) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("保存第三方应用参数%s为空,请检查。", "ThirdAppServiceImpl_0", ResSystemType.SERVICE.getType(), "thirdAppDto.modifier"));
		}

		// 将查询条件添加到参数中
		QFilter qFilter = new QFilter("number", "=", thirdAppDto.getNumber());
		qFilter.or(new QFilter("id", "=", thirdAppDto.getId()));
		// 查询返回数据
		DynamicObject[] thirdApps = BusinessDataServiceHelper.load("third_app",
				"number,name,status,enable,creator,createtime,modifier,modifytime", qFilter.toArray());

		if (thirdApps == null || thirdApps.length == 0) {
			return false;
		}

		for (DynamicObject thirdApp : thirdApps) {
			thirdApp.set("enable", getTrueFalseString(thirdAppDto.isEnable()));
			thirdApp.set("modifier", thirdAppDto.getModifier());
			thirdApp.set("modifytime",
					thirdAppDto.getModifytime() == null ? new Timestamp(new Date().getTime())
							: thirdAppDto.getModifytime());
		}

		OperateOption option = OperateOption.create();
		if (thirdAppDto.isHasRight()) {
			option.setVariableValue("ishasright", String.valueOf(true));
		}
		option.setVariableValue("mutex_ignoremodify", "true");
		OperationResult result = OperationServiceHelper.executeOperate("save",
				thirdApps[0].getDataEntityType().getName(), thirdApps, option);

		check(result);

		return true;
	}

	/**
	 * Sense 1 creates, sense 2 updates, and any other value does nothing and returns false.
	 */
	@Override
	public boolean saveThirdApp(ThirdAppDto thirdAppDto) {
		boolean result = false;

		// 1-新增第三方应用 2-更新第三方应用
		switch (thirdAppDto.getSense()) {
		case 1:
			result = createThirdApp(thirdAppDto);
			break;
		case 2:
			result = updateThirdApp(thirdAppDto);
			break;
		default:
			break;
		}
		
		//如果保存第三方应用成功，且需要创建代理用户，则需要同步创建
		if(result && thirdAppDto.isCreateAgentUser()) {
			// The app is reloaded because createAgentUser needs its database id, which the create
			// path does not return. findThirdApp filters by number only, so the DTO must carry the
			// number here. If nothing is found, the earlier true result is returned unchanged.
			List<ThirdAppDto> list = findThirdApp(thirdAppDto);
			if(CollectionUtil.isNotEmpty(list)) {
				ThirdAppDto thirdApp = list.get(0);				
				result = createAgentUser(thirdApp, thirdAppDto.getAgentUserId());
			}
		}

		return result;
	}

	/**
	 * Runs the "delete" operation on every app matching number OR id. No field checks are made. It
	 * returns false when nothing matches.
	 */
	@Override
	public boolean deleteThirdApp(ThirdAppDto thirdAppDto) {

		// 将查询条件添加到参数中
		QFilter qFilter = new QFilter("number", "=", thirdAppDto.getNumber());
		qFilter.or(new QFilter("id", "=", thirdAppDto.getId()));
		// 查询返回数据
		DynamicObject[] thirdApps = BusinessDataServiceHelper.load("third_app",
				"number,name,status,enable,creator,createtime,modifier,modifytime", qFilter.toArray());

		if (thirdApps == null || thirdApps.length == 0) {
			return false;
		}

		OperateOption option = OperateOption.create();
		if (thirdAppDto.isHasRight()) {
			option.setVariableValue("ishasright", String.valueOf(true));
		}
		option.setVariableValue("mutex_ignoremodify", "true");
		OperationResult result = OperationServiceHelper.executeOperate("delete",
				thirdApps[0].getDataEntityType().getName(), thirdApps, option);

		check(result);

		return true;
	}
	
	/**
	 * The key is EncryptUtil.genSign of the app id and agent user id. Inside one new transaction,
	 * the existing basic-auth row for that user and app is replaced by a fresh row holding the
	 * encoded key. When agency is on, an agency row is also added if absent. The return value is
	 * the insert's execute result.
	 */
	private boolean createAgentUser(ThirdAppDto thirdApp, Long agencyUserId) {
		String resourceThirdId = thirdApp.getId().toString();
		String key = EncryptUtil.genSign(resourceThirdId, agencyUserId.toString());
		final String accountId = RequestContext.get().getAccountId();
		// 在第三方应用中添加代理用户
			boolean result = false;
			String sql = null;
			SqlParameter[] params = null;
			
			// TX.requiresNew gives this work its own transaction, separate from any caller's. The
			// markRollback below undoes the delete and inserts together when a step fails.
			try (TXHandle handle = TX.requiresNew()) {
			try {
				// sql的select字段使用小写，入参用大写
				sql = "select fentryid from t_open_3rdapps_basicauth where fagentuserid=? and fid=? ";
				
				params = new SqlParameter[2];
				params[0] = new SqlParameter(":Fagentuserid", Types.BIGINT, agencyUserId);
				params[1] = new SqlParameter(":Fid", Types.BIGINT, thirdApp.getId());

				// Keeps the last fentryid read, and 0 serves as the "no row" marker.
				Long exitsId = DB.query(DBRoute.basedata, sql, params, rs -> {
					Long id = 0L;
					while (rs.next()) {
						id = rs.getLong(1);
					}
					return id;
				});
				
				//先删除此代理用户，再插入新的基础认证代理用户和密钥
				if (exitsId != 0L) {
					// Only the entry id read above is deleted. The new row then gets a fresh id
					// from DB.genLongId rather than reusing the old one.
					sql = "DELETE from t_open_3rdapps_basicauth where fentryid =? ";
					params = new SqlParameter[1];
					params[0] = new SqlParameter(":Fentryid", Types.BIGINT, exitsId);
					DB.execute(DBRoute.basedata, sql, params);
				}				

				// fseq is fixed at 1 and fstatus at '1'. The key goes in through
				// EncryptUtil.encode, and findThirdApp reverses it with EncryptUtil.decode.
				sql = "INSERT INTO t_open_3rdapps_basicauth(fid,fentryid,fseq,fagentuserid,fbasesigncode,fstatus) "
						+ "values (?,?,1,?,?,'1') ";

				params = new SqlParameter[4];
				params[0] = new SqlParameter(":Fid", Types.BIGINT, thirdApp.getId());
				params[1] = new SqlParameter(":Fentryid", Types.BIGINT, DB.genLongId("t_open_3rdapps_basicauth"));
				params[2] = new SqlParameter(":Fagentuserid", Types.BIGINT, agencyUserId);
				params[3] = new SqlParameter(":Fbasesigncode", Types.VARCHAR, EncryptUtil.encode(key));
				result = DB.execute(DBRoute.basedata, sql, params);
				
				if(thirdApp.isEnableAgency()) {
					// 使用代理用户
					sql = "select fbasedataid from t_open_3rdapps_agency where fbasedataid=? and fid=? ";
					params = new SqlParameter[2];
					params[0] = new SqlParameter(":fbasedataid", Types.BIGINT, agencyUserId);
					params[1] = new SqlParameter(":Fid", Types.BIGINT, thirdApp.getId());
					// Here null, not 0, marks "no row", and the agency insert runs only in that
					// case so the same user is not linked twice.
					Long exitUserId = DB.query(DBRoute.basedata, sql, params, rs -> {
						Long id = null;
						while (rs.next()) {
							id = rs.getLong(1);
						}
						return id;
					});
					
					if(exitUserId == null) {
						sql = "INSERT INTO t_open_3rdapps_agency(fid,fpkid,fbasedataid) values (?,?,?) ";
						params = new SqlParameter[3];
						params[0] = new SqlParameter(":Fid", Types.BIGINT, thirdApp.getId());
						params[1] = new SqlParameter(":fpkid", Types.BIGINT, DB.genLongId("t_open_3rdapps_agency"));
						params[2] = new SqlParameter(":fbasedataid", Types.BIGINT, agencyUserId);
						DB.execute(DBRoute.basedata, sql, params);
					}
				}
				
			} catch (Exception e) {
				// Rolls back the whole new transaction before logging the app id and account, then
				// rethrows as HTTP_INTERNAL_ERROR.
				handle.markRollback();
				logger.error(String.format("createAgentUser-An error occurred while create agentUser for thirdApp: %s "
						+ " db: accountId:%s, errorMsg:%s", resourceThirdId, accountId, e.getMessage()), e);

				throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, e.getMessage());
			}
			}
			return result;
		
	}

	/**
	 * 保存开放apiId
	 */
	@Override
	public ApiCommonResult<OperationResult> saveOpenApi(ThirdAppDto thirdAppDto) {
		// Needs a DTO with an id. It loads the app, sets allowallapi, and reconciles the
		// "entryentity" rows with the DTO's ApiInfoDto list by entry id: rows absent from the list
		// are removed, matching rows get the new apiservice_id, and unseen ids are appended.
		// Failures are returned as a fail result rather than thrown.
		if (thirdAppDto == null || thirdAppDto.getId() == null) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, " thirdAppDto is null or thirdAppDto.id is null。");
		}
		
		DynamicObject applyObj = BusinessDataServiceHelper.loadSingle(thirdAppDto.getId(), "third_app");
		applyObj.set("allowallapi", thirdAppDto.isAllowallapi() ? "1" : "0");
		// The existing rows are edited in place in this collection, so the save below persists
		// both the removals and the additions.
		DynamicObjectCollection saveBefore = applyObj.getDynamicObjectCollection("entryentity");
        // 新保存的数据
		List<ApiInfoDto> list = thirdAppDto.getApiInfoDtoList() == null ? new ArrayList<>()
				: thirdAppDto.getApiInfoDtoList();  
		// key为entryId（主键），value为实体对象, value=item2取后一个重复值
		Map<Long, ApiInfoDto> saveAfter = list.stream().collect(
				Collectors.toMap(ApiInfoDto::getEntryId, Function.identity(), (key1, key2) -> key2));

		// 保存前已存在后台的数据
		Map<Long, DynamicObject> beforeDetailMap = new HashMap<>(); 
		// 保存后需要存储到后台的数据
		Map<Long, ApiInfoDto> afterDetailMap = new HashMap<>(); 
		List<Long> beforeIdList = new ArrayList<>(); 
		List<Long> afterIdList = new ArrayList<>(); 
		
		if (CollectionUtil.isNotEmpty(saveBefore)) {
			saveBefore.forEach(before -> {
				beforeDetailMap.put(before.getLong("id"), before);
				beforeIdList.add(before.getLong("id"));
			});
		}
		if (saveAfter != null && saveAfter.size() > 0) {
			for (Map.Entry<Long, ApiInfoDto> entry : saveAfter.entrySet()) {
				afterIdList.add(entry.getKey());
				afterDetailMap.put(entry.getKey(), entry.getValue());
			}
		}
		// Three id sets drive the edits. For example, existing rows [10, 11] and DTO entries [11,
		// 12] give update [11], delete [10] and add [12]. An empty DTO list deletes every existing
		// row.
		List<Long> updateList = beforeIdList.stream().filter(t -> afterIdList.contains(t)).collect(Collectors.toList());
		List<Long> deleteList = beforeIdList.stream().filter(t -> !afterIdList.contains(t)).collect(Collectors.toList());
		List<Long> addList = afterIdList.stream().filter(t -> !beforeIdList.contains(t)).collect(Collectors.toList());
		
		// Removal goes through the iterator so rows can be dropped while walking the same
		// collection.
		Iterator<DynamicObject> iterator = saveBefore.iterator();
		while (iterator.hasNext()) {
			DynamicObject apiInfo = iterator.next();
			Long id = apiInfo.getLong("id");
			if (deleteList.indexOf(id) > -1) {
				iterator.remove();
			} else if (updateList.indexOf(id) > -1) {
				ApiInfoDto afterDto = afterDetailMap.get(id);
				apiInfo.set("apiservice_id", afterDto.getApiServiceId());
			}
		}

		final DynamicObjectType dynamicObjectType = saveBefore.getDynamicObjectType();

		// New rows take the DTO's entry id as their own id instead of a generated one.
		for (Long newId : addList) {
			ApiInfoDto afterDto = afterDetailMap.get(newId);
			final DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
			dynamicObject.set("id", afterDto.getEntryId());
			dynamicObject.set("apiservice_id", afterDto.getApiServiceId());
			saveBefore.add(dynamicObject);
		}

		OperateOption option = OperateOption.create();
		if (thirdAppDto.isHasRight()) {
			option.setVariableValue("ishasright", String.valueOf(true));
		}
		option.setVariableValue("mutex_ignoremodify", "true");
		OperationResult saveResult = OperationServiceHelper.executeOperate("save", "third_app",
				new DynamicObject[] { applyObj }, option);
		// A null result counts as success. A failure returns Data_UpdateFail's status code with
		// the message from StringUtil.getErrorMsg, instead of throwing through check.
		boolean isSuccess = saveResult == null ? true : saveResult.isSuccess();
		
		ApiCommonResult result = null;
		if (isSuccess)
			result = ApiCommonResult.getSuccessResult("0", "");
		else
			result = ApiCommonResult.getFailResult(ApiErrorCode.Data_UpdateFail.getStatusCode(), StringUtil.getErrorMsg(saveResult));

		return result;
	}
	/**
	 * 保存ip策略
	 */
	@Override
	public ApiCommonResult<OperationResult> saveOpenIpInfo(ThirdAppDto thirdAppDto) {
		// Follows the same reconcile as saveOpenApi, but on the "entryentity_ip" rows, copying
		// startip, endip and policytype, and it sets allowip. It also makes sure the app has a
		// strategy entry of the type below.
		if (thirdAppDto == null || thirdAppDto.getId() == null) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, " thirdAppDto is null or thirdAppDto.id is null。");
		}
		
		DynamicObject applyObj = BusinessDataServiceHelper.loadSingle(thirdAppDto.getId(), "third_app");
		applyObj.set("allowip", thirdAppDto.isAllowip() ? "1" : "0");
		DynamicObjectCollection saveBefore = applyObj.getDynamicObjectCollection("entryentity_ip");  
        // 新保存的数据
		List<IpInfoDto> list = thirdAppDto.getIpInfoDtoList() == null ? new ArrayList<>()
				: thirdAppDto.getIpInfoDtoList(); //保存后的
		// key为entryId（主键），value为实体对象, value=item2取后一个重复值
		Map<Long, IpInfoDto> saveAfter = list.stream().collect(
				Collectors.toMap(IpInfoDto::getEntryId, Function.identity(), (key1, key2) -> key2));

		// 保存前已存在后台的数据
		Map<Long, DynamicObject> beforeDetailMap = new HashMap<>();  //保存前
		// 保存后需要存储到后台的数据
		Map<Long, IpInfoDto> afterDetailMap = new HashMap<>(); //保存后
		List<Long> beforeIdList = new ArrayList<>(); 
		List<Long> afterIdList = new ArrayList<>(); 
		
		if (CollectionUtil.isNotEmpty(saveBefore)) {
			saveBefore.forEach(before -> {
				beforeDetailMap.put(before.getLong("id"), before);
				beforeIdList.add(before.getLong("id"));
			});
		}
		if (saveAfter != null && saveAfter.size() > 0) {
			for (Map.Entry<Long, IpInfoDto> entry : saveAfter.entrySet()) {
				afterIdList.add(entry.getKey());
				afterDetailMap.put(entry.getKey(), entry.getValue());
			}
		}
		// Works as in saveOpenApi: existing ids missing from the DTO are deleted, shared ids are
		// updated, and new ids are appended with the DTO's entry id.
		List<Long> updateList = beforeIdList.stream().filter(t -> afterIdList.contains(t)).collect(Collectors.toList());
		List<Long> deleteList = beforeIdList.stream().filter(t -> !afterIdList.contains(t)).collect(Collectors.toList());
		List<Long> addList = afterIdList.stream().filter(t -> !beforeIdList.contains(t)).collect(Collectors.toList());
		
		Iterator<DynamicObject> iterator = saveBefore.iterator();
		while (iterator.hasNext()) {
			DynamicObject ipInfo = iterator.next();
			Long id = ipInfo.getLong("id");
			if (deleteList.indexOf(id) > -1) {
				iterator.remove();
			} else if (updateList.indexOf(id) > -1) {
				IpInfoDto afterDto = afterDetailMap.get(id);
				ipInfo.set("startip", afterDto.getFromIp());
				ipInfo.set("endip", afterDto.getToIp());
				ipInfo.set("policytype", afterDto.getPolicyType());
			}
		}

		final DynamicObjectType dynamicObjectType = saveBefore.getDynamicObjectType();

		for (Long newId : addList) {
			IpInfoDto afterDto = afterDetailMap.get(newId);
			final DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
			dynamicObject.set("id", afterDto.getEntryId());
			dynamicObject.set("startip", afterDto.getFromIp());
			dynamicObject.set("endip", afterDto.getToIp());
			dynamicObject.set("policytype", afterDto.getPolicyType());
			saveBefore.add(dynamicObject);
		}
		
		DynamicObjectCollection strategyList = applyObj.getDynamicObjectCollection("strategy"); //分录对象
		List<DynamicObject> lists = new ArrayList<>(); 
		Long strategyTypeId = 1651453463273433088L; //策略id
		// Looks for a strategy entry whose strategytypeid matches strategyTypeId.
		if (!strategyList.isEmpty()) {
			lists = strategyList.stream()
					.filter(st -> strategyTypeId.equals(st.getLong("strategytypeid.id"))) //策略id
					.collect(Collectors.toList());
		}
		if (CollectionUtil.isEmpty(lists)) {
			// When no such entry exists, one is added with seq set to the current entry count. The
			// method never adds a second one.
			DynamicObjectCollection strategyEntity = applyObj.getDynamicObjectCollection("strategy"); //分录对象
			final DynamicObjectType strategyType = strategyEntity.getDynamicObjectType();
			final DynamicObject dynamicObject = new DynamicObject(strategyType);
			dynamicObject.set("strategytypeid_id",strategyTypeId);
			dynamicObject.set("seq",strategyList.size());
			strategyList.add(dynamicObject);
		}

		OperateOption option = OperateOption.create();
		if (thirdAppDto.isHasRight()) {
			option.setVariableValue("ishasright", String.valueOf(true));
		}
		option.setVariableValue("mutex_ignoremodify", "true");
		OperationResult saveResult = OperationServiceHelper.executeOperate("save", "third_app",
				new DynamicObject[] { applyObj }, option);
		// As in saveOpenApi, a null result counts as success, and a failure becomes a fail result
		// instead of an exception.
		boolean isSuccess = saveResult == null ? true : saveResult.isSuccess();
		
		ApiCommonResult result = null;
		if (isSuccess)
			result = ApiCommonResult.getSuccessResult("0", "");
		else
			result = ApiCommonResult.getFailResult(ApiErrorCode.Data_UpdateFail.getStatusCode(), StringUtil.getErrorMsg(saveResult));

		return result;
	}

	/**
	 * @Description 生成基础签名Token（手工签发）
	 * @param thirdId
	 *            第三方应用ID
	 * @param agentUserId
	 *            代理用户ID
	 * @param sysTag
	 *            子系统标签
	 * @param description
	 *            Token使用描述
	 * @return 基础签名Token
	 */
	@Override
	public String genBasicSignToken(String thirdId, String agentUserId, String sysTag, String description) {
		// All four arguments must be non-empty.
		if (StringUtil.isEmpty(thirdId)) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, "thirdId is null.");
		}

		if (StringUtil.isEmpty(agentUserId)) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, "agentUserId is null.");
		}

		if (StringUtil.isEmpty(sysTag)) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, "sysTag is null.");
		}

		if (StringUtil.isEmpty(description)) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, "description is null.");
		}

		final String accountId = RequestContext.get().getAccountId();

		// thirdId and agentUserId must be numeric, since Long.valueOf throws on any other text.
		final Long userId = Long.valueOf(agentUserId);
		final Long thirdAppId = Long.valueOf(thirdId);

		// 先判断是否存在
		String sql = "select fbasesigncode from t_open_3rdapps_basicauth where fagentuserid=? and fid=? and fsysTag=? ";
		SqlParameter[] params = new SqlParameter[3];
		params[0] = new SqlParameter(":fagentuserid", Types.BIGINT, userId);
		params[1] = new SqlParameter(":fid", Types.BIGINT, thirdAppId);
		params[2] = new SqlParameter(":fsysTag", Types.VARCHAR, sysTag);

		// Takes the first non-empty fbasesigncode among rows matching user, app and sysTag, or ""
		// when none exists. A found code is decoded and signed with the account id, so repeated
		// calls for the same user, app and tag return the same token without writing anything.
		String baseCodeSign = DB.query(DBRoute.basedata, sql, params, rs -> {
			String exitsBaseCode = "";
			while (rs.next()) {
				String baseCode = rs.getString("fbasesigncode");
				if (StringUtil.isNotEmpty(baseCode)) {
					exitsBaseCode = baseCode;
					break;
				}
			}
			return exitsBaseCode;
		});

		if (StringUtil.isNotEmpty(baseCodeSign)) {
			// 如果存在，则返回
			return EncryptUtil.genSignWithAccountId(EncryptUtil.decode(baseCodeSign), accountId);
		}

		// 使用BOS基础签名认证
		DynamicObject thirdApp = BusinessDataServiceHelper.loadSingle(Long.valueOf(thirdId), "third_app");
		// Issuing a new token turns basic auth on for the app and appends a new
		// entryentity_basicauth row.
		thirdApp.set("isbasicauth", "1");

		DynamicObjectCollection entryEntity = thirdApp.getDynamicObjectCollection("entryentity_basicauth");
		// The raw secret comes from genSignString(thirdId, agentUserId, sysTag). The row stores it
		// encoded, while the caller receives it signed with the account id, matching what the
		// reuse path above and findThirdApp derive from the stored code.
		String baseSecretKey = EncryptUtil.genSignString(thirdId, agentUserId, sysTag);

		final DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
		final DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
		// The row id comes from DB.genLongId on the basic-auth table, and agentuserid is set both
		// as the field and through agentuserid_id.
		dynamicObject.set("id", DB.genLongId("t_open_3rdapps_basicauth"));
		dynamicObject.set("agentuserid", userId);
		dynamicObject.set("basesigncode", EncryptUtil.encode(baseSecretKey));
		dynamicObject.set("basicstatus", "1");
		dynamicObject.set("agentuserid_id", userId);
		dynamicObject.set("type", "0");
		dynamicObject.set("systag", sysTag);
		dynamicObject.set("remark", description);
		entryEntity.add(dynamicObject);

		// 策略
		DynamicObjectCollection strategyList = thirdApp.getDynamicObjectCollection("strategy");
		List<DynamicObject> list = new ArrayList<>();
		// Existing strategy entries are matched against BASICAUTH_STRATEGY_ID by unboxed long
		// comparison.
		if (!strategyList.isEmpty()) {
			list = strategyList.stream()
					.filter(st -> BASICAUTH_STRATEGY_ID == st.getLong("strategytypeid.id"))
					.collect(Collectors.toList());
		}

		if (CollectionUtil.isEmpty(list)) {
			// A basic-auth strategy entry is added only when none exists, so repeated issuance
			// does not duplicate it.
			DynamicObjectType strategyBasicType = strategyList.getDynamicObjectType();
			final DynamicObject strategyObject = new DynamicObject(strategyBasicType);
			strategyObject.set("strategytypeid_id", BASICAUTH_STRATEGY_ID);
			strategyList.add(strategyObject);
		}

		// Unlike the DTO-driven methods, "ishasright" is always set here.
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", String.valueOf(true));
		option.setVariableValue("mutex_ignoremodify", "true");
		OperationResult result = OperationServiceHelper.executeOperate("save", "third_app",
				new DynamicObject[] { thirdApp }, option);

		// check throws before the token is returned, so a failed save never hands out a token.
		check(result);
		return EncryptUtil.genSignWithAccountId(baseSecretKey, accountId);
	}

	/**
	 * 启用第三方应用，根据number或者id
	 * @param thirdId   第三方应用的id
	 * @param thirdAppNumber  第三方应用的编码
	 */
	@Override
	public boolean enableThirdApp(String thirdId, String thirdAppNumber) {
		// Runs the "enable" operation on the apps matched by id or number.
		return executeEnableOrDisable(thirdId, thirdAppNumber, "enable");
	}

	/**
	 * 停用第三方应用，根据number或者id
	 * @param thirdId   第三方应用的id
	 * @param thirdAppNumber  第三方应用的编码
	 */
	@Override
	public boolean disableThirdApp(String thirdId, String thirdAppNumber) {
		// Runs the "disable" operation on the apps matched by id or number.
		return executeEnableOrDisable(thirdId, thirdAppNumber, "disable");
	}
	
	/**
	 * Needs at least one of id and number. It loads the matching apps and runs the given operation
	 * key on them with "ishasright" forced on. It returns false when nothing matches and true
	 * after a successful operation; failures throw through check.
	 */
	private boolean executeEnableOrDisable(String thirdId, String thirdAppNumber, String operateKey) {
		if (StringUtil.isEmpty(thirdId)&& StringUtil.isEmpty(thirdAppNumber))
			throw new OpenApiException(ApiErrorCode.Data_Invalid, "thirdId or thirdAppNumber is required.");

		// The base filter "1 = 0" matches nothing and is replaced when a number is given. With
		// only an id, it is OR-ed with the id filter, so that filter alone decides the match. For
		// example, thirdId "5" with no number gives (1=0) OR id=5.
		QFilter qFilter = new QFilter("1", "=", 0);
		if (StringUtil.isNotEmpty(thirdAppNumber)) {
			qFilter = new QFilter("number", "=", thirdAppNumber);
		}
		if(StringUtil.isNotEmpty(thirdId)) {			
			// thirdId must be numeric, since Long.valueOf throws otherwise.
			QFilter idFilter = new QFilter("id", "=", Long.valueOf(thirdId));
			qFilter = qFilter.or(idFilter);
		}
		// 查询返回数据
		DynamicObject[] thirdApps = BusinessDataServiceHelper.load("third_app",
				"number,name,status,enable,creator,createtime,modifier,modifytime", qFilter.toArray());
		if (thirdApps == null || thirdApps.length == 0) {
			return false;
		}
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", String.valueOf(true));
		option.setVariableValue("mutex_ignoremodify", "true");
		// operateKey names the operation run on the entity, such as "enable" or "disable".
		OperationResult result = OperationServiceHelper.executeOperate(operateKey, thirdApps[0].getDataEntityType().getName(),
				thirdApps, option); //执行
		check(result);
		return true;
	}
	
}
