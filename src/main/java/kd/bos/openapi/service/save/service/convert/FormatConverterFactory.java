/*
 * Picks the converter for a property value. The first method tests the property's type in a fixed
 * order and returns the matching BaseConvert subclass, with BaseConvert itself as the default. The
 * second builds a SavePropConverter by class name for externally configured conversions.
 */
package kd.bos.openapi.service.save.service.convert;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.service.save.service.util.OptionsUtil;

class FormatConverterFactory {

	static BaseConvert getFormatConverter(IDataEntityProperty type, Object value, ApiSaveItemData apiSaveData, Map<String, Object> optionsMap) {

        // The first match wins, so more specific types are tested before the base-data test;
        // FlexProp base data is excluded there and ends up in the default converter.
        if (type instanceof ItemClassProp) {
            return new ItemClassPropConverter(type, value);
        } else if (type instanceof MulBasedataProp) {
            return new MulBasedata(type, value);
        } else if (type instanceof BasedataProp && !(type instanceof FlexProp)) {
            return new Basedata(type, value);
        } else if (type instanceof TimeProp) {
            // The value becomes text by string concatenation, so a null value turns into the
            // string "null".
            return new BaseConvert(type, value + "");
        } else if (type instanceof MuliLangTextProp) {
            return new MuliLangText(type, value);
        } else if (type instanceof RefBillProp) {
            return new RefBill(type, value);
        } else if(type instanceof DateTimeProp){
            return new DatePropConverter(type,value);
        } else if(type instanceof EntryProp && !(type instanceof SubEntryProp) && OptionsUtil.isReturnEntryIds(optionsMap)) {
        	return new EntryPropConverter(type, value, apiSaveData);
        }


        return new BaseConvert(type, value);
    }
    /**
     * Tries a public constructor taking form id, type name and value. If the class name is empty
     * or any reflective step fails, TypesContainer creates the instance from the name alone,
     * without those three values.
     */
    static SavePropConverter getFormatConverter(final String formId, final String typeName, Object value, String strClass) {
        if (StringUtil.isNotEmpty(strClass)) {
            try {
                Class cls = Class.forName(strClass);
                Constructor constructor = cls.getConstructor(String.class, String.class, Object.class);
                return (SavePropConverter)constructor.newInstance(formId, typeName, value);
            } catch (ClassNotFoundException | InstantiationException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
                // fall back to TypesContainer below
            }
        }

        return (SavePropConverter)TypesContainer.createInstance(strClass);
    }
}
