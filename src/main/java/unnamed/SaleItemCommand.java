/*
 * Builds sale-item command 0x31: the command byte, one or two product lines joined by a line feed,
 * a tab, the tax code character, the price, an asterisk, the quantity, and optionally a reduction.
 * An absolute reduction follows a semicolon and a percent one a comma; when both are set only the
 * absolute one is sent. The constructor normalises the quantity sign and zero reductions, and it
 * and both setters call getBytes(0) after changing fields. Price keeps at most two decimals and
 * quantity three.
 */
package unnamed;

import java.io.Serializable;

/**
 * {@code 0x31} sale item registration
 */
public final class SaleItemCommand extends FiscalCommand2 implements Serializable {

    private static final long serialVersionUID = 2872825453895697865L;
    private static byte CMD = 0x31;

    private String productLine1;
    private String productLine2;
    private char taxCD;
    private double price;
    private double quantity;
    /**
     * Null means that kind of reduction is left out of the data.
     */
    private Double reducereAbs;
    private Double reducerePercent;

    /**
     * @param reducereAbs  - absolute reduction
     */
    public SaleItemCommand(String productLine1, String productLine2, char taxCD, double price, Double quantity, Double reducereAbs) {
        this(productLine1, productLine2, taxCD, price, quantity, reducereAbs, null);
    }

    /**
     * A null or zero reduction is stored as null and so never sent. Example: price 5 and quantity
     * -2 are stored as price -5 and quantity 2.
     */
    public SaleItemCommand(String productLine1, String productLine2, char taxCD, double price, Double quantity, Double reducereAbs, Double reducerePercent) {
        this.productLine1 = productLine1;
        this.productLine2 = productLine2;
        this.taxCD = taxCD;
        this.price = price;
        this.quantity = quantity;
        if (quantity < 0) { // a negative quantity is sent as a positive quantity with a negative price
            this.price = -price;
            this.quantity = -quantity;
        }

        if (reducereAbs != null && reducereAbs != 0) {
            this.reducereAbs = reducereAbs;
        } else {
            this.reducereAbs = null;
        }

        if (reducerePercent != null && reducerePercent != 0) {
            this.reducerePercent = reducerePercent;
        } else {
            this.reducerePercent = null;
        }

        getBytes(0); // precompute bytes
    }

    /**
     * Unlike the constructor, a zero is kept here and then sent as a reduction of 0; only null
     * removes it.
     */
    public final void setReducereAbs(Double reducereAbs) {
        this.reducereAbs = reducereAbs;
        getBytes(0);
    }

    public final void setReducerePercent(Double reducerePercent) {
        this.reducerePercent = reducerePercent;
        getBytes(0);
    }

    @Override
    protected final byte[] buildData() {
        // productLine1 must be non-null, because its length is read first.
        int len = productLine1.length();
        if (productLine2 != null) {
            len += productLine2.length() + 1;//+1 for LF
        }
        final byte[] priceBytes = FiscalUtils.toBytes(FiscalUtils.amountFormat.format(price));

        byte[] reducereBytes = null;
        if (reducereAbs != null) {
            reducereBytes = FiscalUtils.toBytes(FiscalUtils.amountFormat.format(reducereAbs.doubleValue()));
        }

        byte[] reducereProcentBytes = null;
        if (reducerePercent != null) {
            reducereProcentBytes = FiscalUtils.toBytes(FiscalUtils.amountFormat.format(reducerePercent.doubleValue()));
        }

        final byte[] quantityBytes = FiscalUtils.toBytes(FiscalUtils.quantityFormat.format(quantity));
        len += quantityBytes.length + 1 + priceBytes.length;
        if (reducereAbs != null) {
            len += reducereBytes.length + 1;
        } else if (reducerePercent != null) {
            len += reducereProcentBytes.length + 1;
        }

        // The 3 covers the command byte, the tab after the product lines and the tax code.
        len += 2 + 1;
        final byte data[] = new byte[len];

        data[0] = CMD;

        final byte[] line1bytes = FiscalUtils.toBytes(productLine1);
        System.arraycopy(line1bytes, 0, data, 1, line1bytes.length);
        int pos = 1 + line1bytes.length;
        if (productLine2 != null) {
            data[pos] = (byte) '\n';
            final byte[] line2bytes = FiscalUtils.toBytes(productLine2);
            System.arraycopy(line2bytes, 0, data, pos + 1, line2bytes.length);
            pos += line2bytes.length + 1;
        }
        data[pos] = (byte) '\t';
        data[pos + 1] = (byte) taxCD;
        System.arraycopy(priceBytes, 0, data, pos + 2, priceBytes.length);
        data[pos + 2 + priceBytes.length] = (byte) '*';
        System.arraycopy(quantityBytes, 0, data, pos + 3 + priceBytes.length, quantityBytes.length);

        // The reduction is placed counting back from len rather than from pos, so it always ends
        // the array.
        if (reducereAbs != null) {
            data[len - reducereBytes.length - 1] = (byte) ';';
            System.arraycopy(reducereBytes, 0, data, len - reducereBytes.length, reducereBytes.length);
        } else if (reducerePercent != null) {
            data[len - reducereProcentBytes.length - 1] = (byte) ',';
            System.arraycopy(reducereProcentBytes, 0, data, len - reducereProcentBytes.length, reducereProcentBytes.length);
        }
        return data;
    }

    public final String getProductLine1() {
        return productLine1;
    }

    public final String getProductLine2() {
        return productLine2;
    }

    public final char getTaxCD() {
        return taxCD;
    }

    public final double getPrice() {
        return price;
    }

    public final double getQuantity() {
        return quantity;
    }

    public final Double getReducereAbs() {
        return reducereAbs;
    }

    @Override
    public final String toString() {
        // An absent second line or reduction prints as null.
        return productLine1 + " " + productLine2 + " tax " + taxCD + " price " + price + " qty " + quantity + " reducereAbs " + reducereAbs + " reducereProcent " + reducerePercent;
    }
}
