/*
 * Picks and configures the property handle that matches a given entity property. Both public
 * createHandle overloads send the property to getPropertyHandle, which tests its runtime type
 * against an ordered chain of property classes. They then fill in the context that the chosen
 * handle needs. One overload prepares a handle keyed by record id, entity name and prefix map. The
 * other prepares a handle that is limited by a select set. Property types that are not recognised
 * end in an OpenApiException rather than a null result.
 */
package kd.bos.openapi.handle;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.handle.prop.BasedataPropHandle;
import kd.bos.openapi.handle.prop.ComboPropHandle;
import kd.bos.openapi.handle.prop.CommonPropHandle;
import kd.bos.openapi.handle.prop.DateTimePropHandle;
import kd.bos.openapi.handle.prop.EntryPropHandle;
import kd.bos.openapi.handle.prop.FlexPropHandle;
import kd.bos.openapi.handle.prop.ItemClassPropHandle;
import kd.bos.openapi.handle.prop.ItemClassTypePropHandle;
import kd.bos.openapi.handle.prop.MaterielPropHandle;
import kd.bos.openapi.handle.prop.MulBasedataPropHandle;
import kd.bos.openapi.handle.prop.MuliLangTextPropHandle;
import kd.bos.openapi.handle.prop.RefBillPropHandle;

@SuppressWarnings("rawtypes")
public class PropertyHandleFactory {

    /**
     * Builds a new handle on every call and sets its id, entity name, parent property path and
     * prefix map. No select set is applied here.
     */
    @SuppressWarnings("unchecked")
	public static PropertyHandle createHandle(Object id, String entityName, String fullParentPropName, IDataEntityProperty property, Map<String, Set<String>> prefixMap) {
		AbstractPropertyHandle<?> propertyHandle = getPropertyHandle(fullParentPropName, property);

		propertyHandle.setId(id);
		propertyHandle.setEntityName(entityName);
		propertyHandle.setParentFullPropName(fullParentPropName);
		propertyHandle.setPrefixMap(prefixMap);
		return propertyHandle;
	}

	/**
	 * Builds a new handle on every call with only the parent property path and the select set. Id,
	 * entity name and prefix map are left at whatever the handle defaults to.
	 */
	@SuppressWarnings("unchecked")
	public static PropertyHandle createHandle(String fullParentPropName, IDataEntityProperty property, Set<String> select) {
		AbstractPropertyHandle<?> propertyHandle = getPropertyHandle(fullParentPropName, property);

		propertyHandle.setParentFullPropName(fullParentPropName);
		propertyHandle.setSelect(select);
		return propertyHandle;
	}

	/**
	 * The instanceof tests run top to bottom and the first match wins. A property that is an
	 * instance of more than one listed class therefore gets the handle of the earliest branch, so
	 * reordering the branches changes which handle is chosen.
	 */
	private static AbstractPropertyHandle<?> getPropertyHandle(String fullParentPropName, IDataEntityProperty property){
		AbstractPropertyHandle<?> propertyHandle;
		if (property instanceof MuliLangTextProp) {
			propertyHandle = new MuliLangTextPropHandle((MuliLangTextProp) property);

		} else if (property instanceof EntryProp) {
			propertyHandle = new EntryPropHandle((EntryProp) property);

		} else if (property instanceof ItemClassProp) {
			propertyHandle = new ItemClassPropHandle((ItemClassProp) property);

		} else if (property instanceof FlexProp) {
			propertyHandle = new FlexPropHandle((FlexProp) property);

		} else if (property instanceof MaterielProp) {
			propertyHandle = new MaterielPropHandle((MaterielProp) property);

		} else if (property instanceof BasedataProp) {
			propertyHandle = new BasedataPropHandle((BasedataProp) property);

		} else if (property instanceof MulBasedataProp) {
			propertyHandle = new MulBasedataPropHandle((MulBasedataProp) property);

		} else if (property instanceof ItemClassTypeProp) {
			propertyHandle = new ItemClassTypePropHandle((ItemClassTypeProp) property);

		} else if (property instanceof RefBillProp) {
			propertyHandle = new RefBillPropHandle((RefBillProp) property);

		} else if (property instanceof ComboProp && !(property instanceof MulComboProp)) {
			propertyHandle = new ComboPropHandle((ComboProp) property);

		} else if (property instanceof DateTimeProp) {
			propertyHandle = new DateTimePropHandle((DateTimeProp) property);
		} else if (property instanceof FieldProp) {
			//此处尽量放在最后
			propertyHandle = new CommonPropHandle(property);
		} else {

			// The localized message has three positional slots, filled in order with the parent
			// path, the property name and the property's concrete class name. For example, a
			// parent "entry" with property "f1" names both together with the class that failed.
			throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
					ResManager.loadKDString("暂不支持属性 %1$s.%2$s类型 %3$s。", "PropertyHandleFactory_0", "bos-open-service"),
					fullParentPropName, property.getName(), property.getClass().getName());
		}
		// Never null here, because every path either assigns a handle or throws.
		return propertyHandle;
	}

}
