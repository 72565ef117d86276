/*
 * Stand-in for the platform's decimal field, with its scale.
 */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

    private int scale = 10;

    public DecimalProp() {
        super(BigDecimal.class);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    protected Object convert(Object value) {
        return toDecimal(value);
    }
}
