/*
 * Stand-in for the platform's decimal field: a value is held at the field's scale.
 */
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.math.RoundingMode;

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
        BigDecimal decimal = toDecimal(value);
        return decimal == null ? null : decimal.setScale(scale, RoundingMode.HALF_UP);
    }
}
