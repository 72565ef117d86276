/*
 * Stand-in for the platform's date-time field; its region type tells a date from a date-time (see
 * FormatTypes). Text is read as yyyy-MM-dd HH:mm:ss or yyyy-MM-dd, a number as epoch milliseconds.
 */
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.entity.format.FormatTypes;

public class DateTimeProp extends FieldProp {

    public DateTimeProp() {
        super(Date.class);
    }

    public int getRegionType() {
        return FormatTypes.DateTime.getValue();
    }

    @Override
    protected Object convert(Object value) {
        if (value == null || value instanceof Date) {
            return value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(s, e);
        }
    }
}
