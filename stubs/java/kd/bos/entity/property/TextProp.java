/*
 * Stand-in for the platform's text field: an empty text is "", never null.
 */
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    @Override
    protected Object convert(Object value) {
        return value == null ? "" : value.toString();
    }

    @Override
    public Object getDefValue() {
        return super.getDefValue() == null ? "" : super.getDefValue();
    }
}
