/*
 * Stand-in for the platform's primary key property: its comparator tells an unset key (null, 0 or
 * empty text).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface PKFieldProp extends IDataEntityProperty {

    default ValueComparator getValueComparator() {
        return value -> value == null || "".equals(value) || value instanceof Number && ((Number) value).longValue() == 0;
    }

    interface ValueComparator {

        /**
         * True when the value is an unset key.
         */
        boolean compareValue(Object value);
    }
}
