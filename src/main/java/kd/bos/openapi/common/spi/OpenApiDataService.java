/*
 * The OpenAPI system parameters (quick_query, show_query_res_filter, permandbdctrl, is_timezone,
 * is_utc, checkapiv1viewperm, api_query_maxpagesize, ...) and extended parameters (xmlMultiValue).
 */
package kd.bos.openapi.common.spi;

public interface OpenApiDataService {

    String getSysParameter(String key, String defaultValue);

    String getSysExtPara(String key, String defaultValue);
}
