/*
 * Stand-in for the platform's check box field: true also from "1" or "true", false by default.
 */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp() {
        super(Boolean.class);
        setDefValue(Boolean.FALSE);
    }

    @Override
    protected Object convert(Object value) {
        if (value == null || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return "1".equals(value.toString()) || Boolean.parseBoolean(value.toString());
    }
}
