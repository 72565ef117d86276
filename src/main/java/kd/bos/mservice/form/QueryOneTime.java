/*
 * Runs a one-time paged ORM query over an entity for the Open API and returns its header, rows and
 * row count as one JSON success envelope. When the system parameter checkapiv1viewperm is true,
 * query first requires view permission and getRows adds the user's view-permission filter to the
 * filter parsed by FilterVisitor. getRows caps the page size through getPageSize and turns the
 * page number into a row offset. getHeaders resolves each returned column to an entity property
 * through getProp to describe its name, caption and type. getFields reads every row, masks columns
 * the user's field-control rules hide for the row's main organization and, when asked,
 * desensitizes the rest through the privacy center.
 */
package kd.bos.mservice.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.isc.util.dt.D;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.HttpStatus;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.webapi.query.g.FilterVisitor;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;

/***
 * use ORM
 * 
 */
public class QueryOneTime {

	private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
	/**
	 * Template for one header entry, filled in order with column name, display caption and simple
	 * type name.
	 */
	private static final String JSONFMT = "{\"name\":\"%s\",\"caption\":\"%s\",\"type\":\"%s\"}";
	/**
	 * Replaces the value of a column the user may not read for that row's organization.
	 */
	private static final String MASK_STRING = "***";
	private static final String LOG_TAG = "WebApi_log";
	private static Log log = LogFactory.getLog(QueryOneTime.class);

	static String query(String formId, String fieldKeys, String whereStr, String orderByStr, int pageNo, int pageSize) {
		// This overload always asks for desensitized values.
		return QueryOneTime.query(formId, fieldKeys, whereStr, orderByStr, pageNo, pageSize, true);
	}

	static String query(String formId, String fieldKeys, String whereStr, String orderByStr, int pageNo, int pageSize,
			boolean isDesensitize) {
		QueryResult result = new QueryResult();

		// 是否验证v1查询权限
		boolean checkApiV1ViewPerm = D.x(OpenApiDataServiceFactory.getOpenApiDataService()
				.getSysParameter("checkapiv1viewperm", "false"));
		MainEntityType met = MetadataServiceHelper.getDataEntityType(formId);
		if (checkApiV1ViewPerm) {
			// Without view permission the call fails with an OpenApiException using HTTP status
			// 403.
			boolean hasViewPermission = PermissionServiceHelper.hasViewPermission(RequestContext.get().getCurrUserId(),
					met.getAppId(), formId);
			if (!hasViewPermission) {
				String msg = ResManager.loadKDString("无查询权限。", "QueryOneTime_0", "bos-open-service");
				throw new OpenApiException(ApiErrorCode.Data_NoAuth, HttpStatus.FORBIDDEN.getStatusCode(), msg);
			}
		}

		// 通过orm的queryDataset查询
		try (DataSet ds = getRows(met, formId, fieldKeys, whereStr, orderByStr, pageNo, pageSize, checkApiV1ViewPerm)) {
			// The DataSet is closed when this block ends, so headers and rows are fully built
			// inside it.
			List<Object> rows = new ArrayList<>();
			// 获取字段列表与名称
			final List<String> ret = getHeaders(formId, ds);

			// The returned count is the number of rows appended to rows, not a total across pages.
			int i = getFields(formId, ds, rows, isDesensitize);

			result.setCount(i);
			result.setRows(rows);
			result.setHeader(ret);
		}

		// success is put as the string "true" while status is the boolean true.
		HashMap apiResult = new HashMap<>();
		apiResult.put("success", "true");
		apiResult.put("status", true);
		apiResult.put("errorCode", "success");
		apiResult.put("message", null);
		apiResult.put("data", result);
		return SerializationUtils.toJsonString(apiResult);
	}

	private static List<String> getHeaders(String formId, DataSet ds) {
		Field[] flds = ds.getRowMeta().getFields();
		List<String> ret = new ArrayList<>(flds.length);

		final EntityType et = EntityMetadataCache.getDataEntityType(formId);
		for (Field field : flds) {
			// Names are lower-cased before lookup, and the header reports the lower-cased form.
			String name = field.getName().toLowerCase();
			try {
				final DynamicProperty dp = QueryOneTime.getProp(et, name);
				String dispName = "";
				if (dp.getDisplayName() != null) {
					dispName = dp.getDisplayName().getLocaleValue();
				}
				String type;
				// 属性的类型会从复合的非当前实体改为基础类型，这样不利于第三方使用，所以替换一下
				if (dp instanceof BasedataProp) {
					type = ((BasedataProp) dp).getRefIdProp().getPropertyType().getSimpleName();
				} else {
					type = dp.getPropertyType().getSimpleName();
				}
				// For a column number of type String this adds
				// {"name":"number","caption":"<display name>","type":"String"}.
				ret.add(String.format(JSONFMT, name, dispName, type));
			} catch (Exception ex) {
				// Any lookup failure, including a property that getProp could not find, becomes
				// one KDException naming the entity and the column.
				throw new KDException(
						new ErrorCode("###", String.format(
								ResManager.loadKDString("实体%1$s不存在字段%2$s", "QueryServiceImpl_1", BOS_MSERVICE_FORM),
								et.getName(), name)),
								ex);
			}
		}
		return ret;
	}

	private static int getFields(String formId, DataSet ds, List<Object> rows, boolean isDesensitize) {
		int i = 0;
		Map<Long, FieldControlRule> rules = getFieldControlRules(formId);
		String orgField = EntityMetadataCache.getDataEntityType(formId).getMainOrg();
		// 实体有主业务组织时，查询字段中必须包含该组织字段
		if (!StringUtils.isEmpty(orgField)) {
			int orgIdx = ds.getRowMeta().getFieldIndex(orgField, false);
			if (orgIdx == -1) {
				throw new KDException(
						new ErrorCode("###", ResManager.loadKDString("所选字段中，必须包括组织字段  %s", "CachedQuery_0",
								BOS_MSERVICE_FORM)),
						orgField);
			}
		}

		// Field-control masking is applied only to entities that have a main organization.
		boolean hasControlRight = !StringUtils.isEmpty(orgField);
		Field[] flds = ds.getRowMeta().getFields();
		for (Row row : ds) {
			i++;
			List<Object> fields = new ArrayList<>();
			for (Field field : flds) {
				// The organization id stays 0 when there is no main organization; it is then
				// unused because masking is off.
				Long orgId = 0L;
				if (hasControlRight) {
					orgId = row.getLong(orgField);
				}
				// Masking is checked before desensitizing, so a hidden value is never passed to
				// the privacy center.
				if (hasControlRight && !canReadField(rules, orgId, field.getName())) {
					fields.add(MASK_STRING);
				} else {
					String fieldName = field.getName();
					String value = row.getString(fieldName);
					if (!isDesensitize) {
						fields.add(value);
					} else {
						// Desensitizing uses the current language and the "api" scene, and the
						// result is cast to String.
						String desensitizeValue = (String) PrivacyCenterServiceHelper.getDesensitizeValue(formId,
								fieldName, Lang.get().toString(), "api", null, value);
						fields.add(desensitizeValue);
					}
				}

			}
			rows.add(fields);
		}
		return i;
	}

	private static DataSet getRows(MainEntityType met, String formId, String selectFields, String filters,
			String orderBys, int pageNo, int pageSize, boolean checkV1ViewPerm) {
		// With empty filter text no parsed filter is passed, so only the view-permission filter,
		// if any, restricts rows.
		QFilter[] qfilters = null;
		if (!StringUtils.isEmpty(filters)) {
			// The main entity type is stored on FilterVisitor.mainEntityType before the trimmed
			// filter text is parsed.
			FilterVisitor.mainEntityType.set(met);
			String exp = filters.trim();
			final QFilter flt = FilterVisitor.Parse(exp);
			qfilters = new QFilter[] { flt };
		}
		ORM orm = ORM.create();
		final EntityType et = EntityMetadataCache.getDataEntityType(formId);
		String entityName = et.getName();
		orm.setDataEntityType(entityName, et);

		// Page number 0 is treated as the first page.
		if (pageNo == 0) {
			pageNo = 1;
		}
		int ipageSize = getPageSize(pageSize);
		// 追加查看权限过滤条件
		if (checkV1ViewPerm) {
			PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
			QFilter viewFilter = permissionService.getViewPermFilter(RequestContext.get().getCurrUserId(),
					met.getAppId(), entityName);
			ArrayList<QFilter> list = new ArrayList<>();
			if (qfilters != null) {
				Collections.addAll(list, qfilters);
			}
			// The view-permission filter is appended after any parsed filter in the array given to
			// the ORM.
			list.add(viewFilter);
			qfilters = list.toArray(new QFilter[0]);
		}
		// The start row is (pageNo - 1) * pageSize; page 3 with page size 50 skips 100 rows and
		// returns up to 50.
		return orm.queryDataSet("kd.bos.open.QueryOneTime", entityName, selectFields, qfilters, orderBys,
				(pageNo - 1) * ipageSize, ipageSize, WithEntityEntryDistinctable.get());
	}

	// 根据参数确定使用的pageSize，需上层处理好传入参数，如果未配置或者为默认值，则使用最大值10W行；
	private static int getPageSize(int pagesize) {
		String queryMaxCount;
		// 默认最多返回10万行；
		int iMaxCount = 100000;
		// A null or non-integer parameter value leaves the cap at 100000.
		queryMaxCount = OpenApiDataServiceFactory.getOpenApiDataService()
				.getSysParameter("api_query_maxpagesize", "api.mqc");
		if (queryMaxCount != null) {
			try {
				iMaxCount = Integer.parseInt(queryMaxCount);
			} catch (Exception ignored) {
			}
		}
		// For example, with the cap at 100000: 0 or a negative size gives 100000, 500 gives 500,
		// and 200000 is cut to 100000.
		if (pagesize <= 0) {
			// 如果未传入，则使用最大值
			return iMaxCount;
		} else {
			// 判断传入参数是否大于最大值；如果大于，则使用最大值，若小于，则使用传入参数；
			return pagesize > iMaxCount ? iMaxCount : pagesize;
		}
	}

	/**
	 * 获取属性。若属性名为id,number等简单字段，则直接获取；否则，分解属性组件，不断取表达式，到获取到最终字段
	 *
	 * @param et   实体
	 * @param name 属性名称
	 * @return 属性
	 */
	private static DynamicProperty getProp(EntityType et, String name) {
		// 判断分隔符的个数，最大不能超过2个
		final int dotCount = getStringDot(name);
		// The dot count covers the whole name, so a.b.c.d (three dots) is rejected when its first
		// part is base data.
		int pos = name.indexOf(".");
		// 如果列名不包括“.”，则直接输出字段
		if (pos <= 0) {
			return (DynamicProperty) et.findProperty(name);
		} else {
			String propName = name.substring(pos + 1);
			String parentPropName = name.substring(0, pos);
			IDataEntityProperty p = et.findProperty(parentPropName);
			if (p instanceof BasedataProp) {
				// 属性名最多三级
				if (dotCount <= 2) {
					final EntityType et2 = (EntityType) ((BasedataProp) p).getDynamicComplexPropertyType();
					return QueryOneTime.getProp(et2, propName);
				} else {
					throw new KDException(String
							.format(ResManager.loadKDString("属性名%s超过三级", "QueryServiceImpl_2", BOS_MSERVICE_FORM), name));
				}
			} else if (p instanceof EntryProp) {
				// 需要进一步确认，判断是否存在该名称
				p = et.findProperty(name);
				if (p == null) {
					final EntityType et3 = (EntityType) ((EntryProp) et.findProperty(parentPropName))
							.getDynamicCollectionItemPropertyType();
					return QueryOneTime.getProp(et3, propName);
				} else {
					return (DynamicProperty) p;
				}
			} else if (p instanceof MulBasedataProp) {
				// For a multi-base-data column the multi-base-data property itself is returned,
				// whatever follows the dot.
				return (DynamicProperty) et.findProperty(parentPropName);
			} else {
				throw new KDException(
						new ErrorCode("###", ResManager.loadKDString("不支持的属性类型%s", "QueryServiceImpl_3",
								BOS_MSERVICE_FORM)),
						p.getClass().getName());
			}
		}
	}

	/**
	 * 计算一个字符串中“.”的个数
	 *
	 * @param prop 属性
	 * @return 结果
	 */
	private static int getStringDot(String prop) {
		// For a.b.c (5 characters), removing dots leaves abc (3 characters), so the count is 2.
		String destStr = prop.replaceAll("\\.", "");
		return prop.length() - destStr.length();
	}

	private static Map<Long, FieldControlRule> getFieldControlRules(String entityId) {
		// The user id in the request context must be numeric; otherwise Long.parseLong throws
		// NumberFormatException.
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
		return permissionService.getAllFieldControlRule(userId, entityId);
	}

	private static boolean canReadField(Map<Long, FieldControlRule> rules, Long orgId, String field) {
		// A null rule map, an organization with no rule, or a rule with no unreadable-field set
		// all leave the field readable.
		if (rules != null && rules.containsKey(orgId)) {
			Set<String> canNotReadFields = rules.get(orgId).getCanNotReadFields();
			return canNotReadFields == null || !canNotReadFields.contains(field);
		} else {
			return true;
		}
	}
}
