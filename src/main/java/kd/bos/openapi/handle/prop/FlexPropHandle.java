/*
 * Copies flexible-field values between entities and outgoing maps. When writing to a map, it reads
 * the flex value with FlexUtil. It then stores either null or a pair that tags the value with the
 * property's class, so later consumers can recognise it. When filling an entity from a list of
 * sources, it takes the first usable flex id, loads that flex record from cache by the property's
 * flex data type, and sets it on the target.
 */
package kd.bos.openapi.handle.prop;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FlexProp;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.FlexUtil;
import kd.bos.openapi.common.util.Pair;
import kd.bos.openapi.handle.AbstractPropertyHandle;
import kd.bos.openapi.servicehelper.BusinessDataApiServiceHelper;

/**
 * 弹性域属性值处理
 * 
 *         @see kd.bos.openapi.handle.AbstractPropertyHandle
 *         @see FlexProp
 */
public class FlexPropHandle extends AbstractPropertyHandle<FlexProp> {

	public FlexPropHandle(FlexProp prop) {
		super(prop);
	}

	@Override
	public void copyValue(DynamicObject source, Map<String, Object> target) {
		super.copyValue(source, target);

		// Whatever the base copy put under propName is always replaced below.
		Map<String, Object> resultMap = FlexUtil.getFlexValue(source, prop);
		
		if(resultMap == null){
			target.put(propName, null);
		}else{
			// The map is wrapped with the property's class so that a flex value can be told apart
			// from a plain map.
			Pair<Class<?>, Object> pair = new Pair<Class<?>, Object>(prop.getClass(), resultMap);
			target.put(propName, pair);
		}
		
	}

	@Override
	public void copyValue(List<DynamicObject> sourceList, DynamicObject target) {
		super.checkNull(sourceList, target);
		String currFullPropName = getCurrFullPropName();
		// The predicate keeps sources whose value, after DataUtil.l, is above zero. The key
		// function uses the value's string form, so several sources that share one flex id count
		// once.
		List<DynamicObject> srcList = distinctByProp(sourceList, src -> DataUtil.l(src.get(currFullPropName)) > 0, src -> src.getString(currFullPropName));
		// With no usable source, the target is left untouched.
		if (CollectionUtil.isEmpty(srcList)) {
			return;
		}

		DynamicObjectType flexDataType = prop.getFlexDataType();
		// Only the first remaining source's id is loaded. Any other distinct ids are ignored.
		Object id = srcList.get(0).get(currFullPropName);
		DynamicObject value = BusinessDataApiServiceHelper.loadSingleFromCache(id, flexDataType);
		target.set(prop, value);
	}
}
