/*
 * Stand-in for the platform's integer field.
 */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    public IntegerProp() {
        super(Integer.class);
    }

    @Override
    protected Object convert(Object value) {
        Long v = toLong(value);
        return v == null ? null : v.intValue();
    }
}
