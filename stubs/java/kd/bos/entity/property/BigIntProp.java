/*
 * Stand-in for the platform's big integer field.
 */
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {

    public BigIntProp() {
        super(Long.class);
    }

    @Override
    protected Object convert(Object value) {
        return toLong(value);
    }
}
