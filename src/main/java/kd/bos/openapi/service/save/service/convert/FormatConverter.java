/*
 * Walks a bill's field map against its form metadata and replaces each value in place with its
 * converted form. For every known field it first recurses into entry rows, then reads the property
 * converter configs, cached locally. A value whose property class name matches a config is sent to
 * the remote ApiPropConvertService; otherwise a local BaseConvert chosen by FormatConverterFactory
 * handles it. All conversions share one FormatConverterContext, which gathers error messages read
 * back through geterrorInfos.
 */
package kd.bos.openapi.service.save.service.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.params.ApiSaveParam;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.base.util.LocalCacheUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class FormatConverter {
    private static final Log log = LogFactory.getLog(FormatConverter.class);
    /**
     * Created lazily by the first conversion and reused afterwards, so its form id is the one from
     * that first call and errors from every later conversion pile up in it.
     */
    FormatConverterContext contxt;

    Object getConvertResult(IDataEntityProperty type, Object value) {
        return getConvertResult(type, value, "");
    }

    Object getConvertResult(IDataEntityProperty type, Object value, String formId) {
        return getConvertResult(type, value,formId, null,null);
    }
    Object getConvertResult(IDataEntityProperty type, Object value, String formId, ApiSaveItemData apiSaveData, Map<String, Object> optionsMap) {
        BaseConvert resultConvert;
        resultConvert = FormatConverterFactory.getFormatConverter(type, value, apiSaveData, optionsMap);
        if (contxt == null) {
            contxt = new FormatConverterContext(formId);
        }
        resultConvert.setContext(contxt);
        return resultConvert.Convert();
    }

    Object getConvertResult(String typeName, Object value, String formId, String strClass){
        SavePropConverter resultConvert;
        resultConvert = FormatConverterFactory.getFormatConverter(formId, typeName, value, strClass);

        if (contxt == null) {
            contxt = new FormatConverterContext(formId);
        }
        resultConvert.setContext(contxt);
        return resultConvert.Convert();
    }

    /**
     * Null when no conversion has run yet, so callers must check before reading.
     */
    public List<String> geterrorInfos() {
        return contxt != null ? contxt.getErrorInfos() : null;
    }

    public void replaceParamData(Map<String, Object> bill, String formId) {
        replaceParamData(bill, formId, null, null);
    }

    public void replaceParamData(Map<String, Object> bill, String formId, ApiSaveItemData apiSaveData, Map<String, Object> optionsMap) {

        MainEntityType met = MetadataServiceHelper.getDataEntityType(formId);
        for (Map.Entry<String, Object> entry : bill.entrySet()) {
            // Keys that are not properties of the form are left unchanged.
            IDataEntityProperty property = met.findProperty(entry.getKey());
            if (property == null) {
                continue;
            }

            if (property instanceof EntryProp && entry.getValue() != null) {
                // Entry rows are converted before the entry value itself, each row's keys looked
                // up against the same top-level form metadata; the entry value then goes through
                // the normal conversion below. The value must be a list of maps, or null.
                List<Map<String, Object>> list = (List) entry.getValue();
                for (Object item : list) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> m = (Map)item;
                    replaceParamData(m, formId,apiSaveData, optionsMap);
                }
            }

            // Declared per field, so an appid taken from one matching config carries over to later
            // matches of the same field.
            String strAppid = "bos";
            List<Map<String, String>> configs = new ArrayList();
            // The config list is fetched for every field; only a cache miss loads the enabled
            // records with status "C" and refills the cache.
            if (hasSavePropConvertConfig()) {
                configs = getSavePropConvertConfig();
            } else {
                QFilter filter = new QFilter("enable", "=", "1");
                filter.and(new QFilter("status", "=", "C"));
                DynamicObject[] apipropconverters = BusinessDataServiceHelper.load("openapi_propconvertercls", "number,appid,propconverterclass", new QFilter[]{filter});

                for (DynamicObject apipropconverter : apipropconverters) {
                    Map<String, String> config = new HashMap();
                    config.put("number", apipropconverter.getString("number"));
                    config.put("propconverterclass", apipropconverter.getString("propconverterclass"));
                    config.put("appid", apipropconverter.getString("appid"));
                    configs.add(config);
                }

                setSavePropConvertConfig(configs);
            }

            boolean rpcInvoke = false;
            // Every config whose number equals the property class's canonical name and names a
            // converter class is applied. With several matches, each call receives the value
            // already replaced by the one before. If none was applied, the local converter runs
            // once.
            Iterator configIterator = configs.iterator();
            while (true) {
                if (!configIterator.hasNext()) {
                    if (!rpcInvoke) {
                        Object convertResult = getConvertResult(property, entry.getValue(), formId, apiSaveData, optionsMap);
                        entry.setValue(convertResult);
                    }
                    break;
                }
                Map<String, String> apipropconverter = (Map) configIterator.next();
                String number = apipropconverter.get("number");
                String propertycanonicalName = property.getClass().getCanonicalName();
                if (propertycanonicalName.equals(number)) {
                    String strClass = apipropconverter.get("propconverterclass");
                    if (StringUtil.isEmpty(strClass)) {
                        continue;
                    }
                    String appid = apipropconverter.get("appid");
                    if (!StringUtil.isEmpty(appid)) {
                        strAppid = appid;
                    }
                    Object convertResult = DispatchApiServiceHelper.invokeService(strAppid, "ApiPropConvertService", "ConvertValue", new Object[]{propertycanonicalName, entry.getValue(), formId, strClass});
                    entry.setValue(convertResult);
                    rpcInvoke = true;
                }
            }
        }
    }

    /**
     * Uses the list's form id for every bill and passes no save item data or options.
     */
    public void replaceParamDatas(ApiSaveParam source) {
        List<Map<String, Object>> dataList = source.getDataList();

        for (Map<String, Object> objectMap : dataList) {
            replaceParamData(objectMap, source.getFormId());
        }
    }

    static boolean hasSavePropConvertConfig() {
        Object cacheObj = LocalCacheUtil.getCacheByKey("savepropconvertercls", "propConverterClasses");
        return cacheObj != null;
    }

    static List<Map<String, String>> getSavePropConvertConfig() {
        Object cacheObj = LocalCacheUtil.getCacheByKey("savepropconvertercls", "propConverterClasses");
        return (List<Map<String, String>>) cacheObj;
    }

    static void setSavePropConvertConfig(List<Map<String, String>> configs) {
        // An empty load is stored as a list holding one empty map; that map carries no number, so
        // it matches no property and nothing is dispatched for it. The list is kept for 1800 under
        // the fixed region and key read by the two methods above.
        if (configs.isEmpty()) {
            Map<String, String> empty = new HashMap();
            configs.add(empty);
        }

        LocalCacheUtil.setCacheByKey("savepropconvertercls", "propConverterClasses", configs, 1800);
    }
}
