/*
 * Integer codes 1 to 5 for the discount or markup kind.
 */
package unnamed;

public final class DiscountType {
    private DiscountType() { }
    public final static int NO_DISCOUNT = 1;
    public final static int MAJORARE_PROCENTUAL = 2;
    public final static int DISCOUNT_PROCENTUAL = 3;
    public final static int MAJORARE_VALORIC = 4;
    public final static int DISCOUNT_VALORIC = 5;
    private final static int[] VALUES = {NO_DISCOUNT, MAJORARE_PROCENTUAL, DISCOUNT_PROCENTUAL,
            MAJORARE_VALORIC, DISCOUNT_VALORIC};

    /**
     * Returns a copy, so callers cannot change the shared array.
     */
    public static int[] values() {
        return VALUES.clone();
    }
}
