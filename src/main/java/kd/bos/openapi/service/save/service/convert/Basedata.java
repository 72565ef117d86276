/*
 * Resolves a base-data reference, given as a map of fields, into one carrying an "id" before the
 * shared BaseConvert handling runs. For bill forms it reads the referenced entity's number
 * property from metadata. When the map has no id, it asks ConvertUtil.queryId for one and writes
 * it into the same source map. Other forms and null values go straight to the base conversion.
 */
package kd.bos.openapi.service.save.service.convert;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.openapi.service.save.service.convert.util.ConvertUtil;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Basedata extends BaseConvert {
	private static Logger logger = LoggerFactory.getLogger(Basedata.class);

	public Basedata(IDataEntityProperty type, Object source) {
		super(type, source);
	}

	@SuppressWarnings("unchecked")
	Object Convert() {
		if (getSource() == null) {
			return super.Convert();
		}
		// The form looked up is the one held by the shared context, not the referenced base-data
		// entity.
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(getContext().getFormId());
		Map<String, Object> sv = (HashMap<String, Object>) getSource();
		if (dataEntityType instanceof BillEntityType) {
			String baseEntityId = ((BasedataProp) getType()).getBaseEntityId();
			BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper
					.getDataEntityType(baseEntityId);
			String numberProperty = basedataEntityType.getNumberProperty();
			// An explicit but empty number value means no reference, so no id lookup is made.
			if (sv.containsKey(numberProperty) && ObjectUtils.isEmpty(sv.get(numberProperty))) {
				return super.Convert();
			}
			// Example: with number property "code", {"code":"A"} gets an id queried; with number
			// property "number", {"number":"A"} does not; a map with neither id nor number does,
			// unless it is empty.
			if ((!sv.containsKey("id")&&!numberProperty.equals("number") && sv.containsKey(numberProperty))
					|| ( !sv.containsKey("id") && !sv.containsKey(numberProperty) && !sv.isEmpty())) {
				sv.put("id", ConvertUtil.queryId(sv, getType(), getContext()));
			}
		}
		return super.Convert();
	}

}
