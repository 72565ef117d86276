/*
 * Rewrites date-time field values that are copied out of an entity, turning the stored server time
 * into a zone-adjusted string. This happens only when a service API context is active and the
 * request allows multiple time zones. The map-target copyValue runs the base copy first and then,
 * only when those conditions hold, overwrites the entry with the converted value. The converted
 * value is shortened to a date when the field's region type is the Date format. The list-to-entity
 * copy is left to the base class unchanged.
 */
package kd.bos.openapi.handle.prop;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiOperateTimeZoneEnum;
import kd.bos.openapi.common.model.OpenApiTimeZoneEnum;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.handle.AbstractPropertyHandle;
import kd.bos.openapi.service.context.ServiceApiContext;

/*     
 * @see kd.bos.openapi.handle.AbstractPropertyHandle
 * @see DateTimeProp
 */
public class DateTimePropHandle extends AbstractPropertyHandle<DateTimeProp> {

	public DateTimePropHandle(DateTimeProp prop) {
		super(prop);
	}

	@Override
	public void copyValue(DynamicObject source, Map<String, Object> target) {
		// The base copy runs first, so every early return below leaves the base-copied value in
		// the target.
		super.copyValue(source, target);
		// 从source取值判空
		Object value = source.get(propName);
		if (value == null) {
			return;
		}
		// The property is looked up again from the source's own entity type by name. A source
		// whose field of that name is not a DateTimeProp is left as the base copy wrote it.
		IDataEntityProperty property = source.getDataEntityType().getProperties().get(propName);
		if(!(property instanceof DateTimeProp)){
			return;
		}
		// Any failure inside this block, including a failed conversion, is rethrown as an
		// HTTP_NOT_ACCEPTABLE error that carries the raw value and the cause.
		try {
			DateTimeProp dateProp = (DateTimeProp) property;

			// Without a service API context, for example outside AbstractApiService.execute, no
			// conversion is attempted.
			ServiceApiContext<Object, Object> context = ServiceApiContext.getContext();
			if (context == null) {
			    return;
            }
			OpenApiRequest<Object> request = ServiceApiContext.getRequest();
			if (request == null) {
				return;
			}
			// The system parameter "is_timezone" defaults to "false". It is combined with the
			// API's own multiple-time-zone setting to decide whether conversion applies.
			String isTimeZoneBySys = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("is_timezone", "false");
			boolean supportsMultipleTimeZone =
					OpenApiOperateTimeZoneEnum.supportsMultipleTimeZone(request.getServiceApiData().getSupportsMultipleTimeZone(), isTimeZoneBySys);
			//只处理支持多时区的请求
			if(!supportsMultipleTimeZone) {
				return;
			}

			// Only at this point is the target entry replaced.
			processDateTimeConversion(value, target, dateProp, request);

		} catch (Exception e) {
			throw new OpenApiException(ApiErrorCode.HTTP_NOT_ACCEPTABLE,
					ResManager.loadKDString("服务器时间转为UTC时间异常：异常时间为：%1$s ；异常原因为：%2$s", "OpenAPITimeZone1", "bos-open-service"), value, e);
		}
	}

	private void processDateTimeConversion(Object rawValue, Map<String, Object> target, DateTimeProp dateProp, OpenApiRequest<Object> request) {
		// The raw value is converted to text with String.valueOf, so conversion works on its
		// string form whatever its Java type.
		String serverTime = String.valueOf(rawValue);
		// The optional "timezone" request header chooses which conversion path is taken.
		String timezone = request.getRequestHeaders().get("timezone");
		String convertedTime;

		if (StringUtil.isNotEmpty(timezone)) {
			convertedTime = handleWithTimeZone(serverTime, timezone);
		} else {
			convertedTime = handleWithoutTimeZone(serverTime);
		}

		// An empty conversion result keeps the base-copied value instead of writing an empty
		// string.
		if(StringUtil.isNotEmpty(convertedTime)) {
			target.put(propName, formatByRegionType(convertedTime, dateProp.getRegionType()));
		}
	}

	/**
	 * Passes the client time zone from the header to the UTC conversion. The conversion mode comes
	 * from the "is_utc" system parameter, which defaults to "false".
	 */
	private String handleWithTimeZone(String serverTime, String timezone) {

		String timezoneMode = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("is_utc", "false");
		return DataUtil.convertServerTimeToUtc(serverTime, timezone, OpenApiTimeZoneEnum.getOpenApiTimeZone(timezoneMode), 3);
	}

	/**
	 * Same as handleWithTimeZone but passes a null zone, for requests without a "timezone" header.
	 */
	private String handleWithoutTimeZone(String serverTime) {

		String timezoneMode = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("is_utc", "false");
		return DataUtil.convertServerTimeToUtc(serverTime, null, OpenApiTimeZoneEnum.getOpenApiTimeZone(timezoneMode), 3);
	}

	/**
	 * Only a region type equal to the Date format's value is cut down to a short date. Every other
	 * region type returns the converted time unchanged.
	 */
	private String formatByRegionType(String time, int regionType) {

		return regionType == FormatTypes.Date.getValue() ? DataUtil.convertServerTimeToShortDate(time) : time;
	}

	@Override
	public void copyValue(List<DynamicObject> sourceList, DynamicObject target) {
		super.copyValue(sourceList, target);
	}

}
