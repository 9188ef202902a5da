/*
 * Integer payment type codes 1 to 5; values() hands out a copy, so callers cannot alter the shared
 * table.
 */
package unnamed;

public final class PaymentType2 {
    public final static int CASH = 1;
    public final static int CHECK = 3;
    public final static int CC = 2;
    public final static int CARD = 4;
    public final static int COUPON = 5;

    private static final int[] VALUES = {CASH, CC, CHECK, CARD, COUPON};

    public static int[] values() {
        return VALUES.clone();
    }

    private PaymentType2() {
        /* Classe de constante. */
    }

}
