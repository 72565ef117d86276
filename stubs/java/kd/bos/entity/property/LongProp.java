/*
 * Stand-in for the platform's long field, which also serves as the usual primary key.
 */
package kd.bos.entity.property;

public class LongProp extends FieldProp implements PKFieldProp {

    public LongProp() {
        super(Long.class);
    }

    @Override
    protected Object convert(Object value) {
        return toLong(value);
    }
}
