/*
 * Stand-in for the platform's date field: a date-time field of date format.
 */
package kd.bos.entity.property;

import kd.bos.entity.format.FormatTypes;

public class DateProp extends DateTimeProp {

    @Override
    public int getRegionType() {
        return FormatTypes.Date.getValue();
    }
}
