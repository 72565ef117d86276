/*
 * Resolves an item-class reference map to one carrying an "id", as for plain base data but also
 * looking at the referenced entity's name property. Only for bill forms does it consult metadata
 * and possibly call ConvertUtil.queryId, writing the id into the source map. Null values and other
 * forms go straight to the base conversion.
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

public class ItemClassPropConverter extends BaseConvert {
	public ItemClassPropConverter(IDataEntityProperty type, Object source) {
		super(type, source);
	}

	@SuppressWarnings("unchecked")
	Object Convert() {
		if (getSource() == null) {
			return super.Convert();
		}
		Map<String, Object> sv = (HashMap<String, Object>) getSource();
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(getContext().getFormId());
		if (dataEntityType instanceof BillEntityType) {
			String baseEntityId = ((BasedataProp) getType()).getBaseEntityId();
			BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper
					.getDataEntityType(baseEntityId);
			String numberProperty = basedataEntityType.getNumberProperty();
			// An explicit empty number or empty name means no reference, so no lookup is made.
			if (sv.containsKey(numberProperty) && ObjectUtils.isEmpty(sv.get(numberProperty))) {
				return super.Convert();
			}

			String nameProperty = basedataEntityType.getNameProperty();

			if (sv.containsKey(nameProperty) && ObjectUtils.isEmpty(sv.get(nameProperty))) {
				return super.Convert();
			}

			// A lookup happens when the number or name property is present under a non-default
			// key, or when neither is present but other keys are. Example: with keys "number" and
			// "name", {"number":"A"} and {} get no lookup while {"masterid":1} does.
			if (!sv.containsKey("id")) {
				boolean shouldQueryId = false;

				if (sv.containsKey(numberProperty) && !numberProperty.equals("number")) {
					shouldQueryId = true;
				} else if (sv.containsKey(nameProperty) && !nameProperty.equals("name")) {
					shouldQueryId = true;
				} else if (!sv.containsKey(numberProperty) && !sv.containsKey(nameProperty) && !sv.isEmpty()) {
					shouldQueryId = true;
				}

				if (shouldQueryId) {
					sv.put("id", ConvertUtil.queryId(sv, getType(), getContext()));
				}
			}
		}
		return super.Convert();
	}

}
