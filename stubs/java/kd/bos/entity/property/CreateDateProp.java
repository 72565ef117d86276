/*
 * Stand-in for the platform's creation date field: a new data entity starts with the current time.
 */
package kd.bos.entity.property;

import java.util.Date;

public class CreateDateProp extends DateTimeProp {

    @Override
    public Object getDefValue() {
        return new Date();
    }
}
