/*
 * Amount paired with an int type code matched against PaymentType2 constants; the amount can
 * change later, the type cannot.
 */
package unnamed;

import java.io.Serializable;

public final class Payment2 implements Serializable {
    private double value;
    private int type;

    public Payment2(double value, int type) {
        this.value = value;
        this.type = type;
    }

    public final double getValue() {
        return value;
    }

    public final int getType() {
        return type;
    }

    public final void setValue(double val) {
        value = val;
    }

}
