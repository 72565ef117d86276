/*
 * Checks that a date-time value lies within the accepted range and passes it through unchanged.
 * Timestamp, Date and Long inputs are reduced to epoch milliseconds for the check. Any other type
 * is returned untouched and unchecked, and null returns null instead of going through the base
 * conversion.
 */
package kd.bos.openapi.service.save.service.convert;

import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;

public class DatePropConverter extends BaseConvert {

    private static final long minTimestamp = -62167219200000L;
    private static final long maxTimestamp = 253402300799000L;
    private static final String BOS_OPEN_SERVICE = "bos-open-service";

    public DatePropConverter(IDataEntityProperty type, Object source) {
        super(type, source);
    }

    @Override
    Object Convert() {
        Object value = getSource();
        if(value == null){
            return null;
        }
        long time;
        if (value instanceof Timestamp) {
            time = ((Timestamp) value).getTime();
        } else if(value instanceof Date){
            time = ((Date) value).getTime();
        } else if(value instanceof Long){
            time = (Long) value;
        }else{
            return value;
        }
        // Out-of-range values are not rejected here: an error naming the property is added to the
        // shared context and the original value is still returned, so callers must read the
        // context's error list.
        if (time < minTimestamp || time > maxTimestamp) {
            String errorMsg = String.format(ResManager.loadKDString("%1$s 参数值不在可选日期0001~9999年范围之内","DatePropConverter_0", BOS_OPEN_SERVICE), getType().getName());
            getContext().addErrorInfo(errorMsg);
        }
        return value;
    }
}
