/*
 * Builds payment command 0x35 as the command byte, up to two product lines joined by a line feed,
 * a tab, then the pay-mode character and the formatted amount. Both lines and the amount are
 * optional; with no amount the data ends at the tab and no pay mode is sent. Strings go through
 * FiscalUtils.toBytes, so each char keeps only its low byte.
 */
package unnamed;

import java.io.Serializable;

public final class PaymentCommand extends FiscalCommand2 implements Serializable {

    private static byte CMD = 0x35;

    private String productLine1;
    private String productLine2;
    private char payMode;
    private Double sumAmount;
    private static final long serialVersionUID = -6153966394174606747L;

    public PaymentCommand(String productLine1, String productLine2, char payMode, Double sumAmount) {
        this.productLine1 = productLine1;
        this.productLine2 = productLine2;
        this.payMode = payMode;
        this.sumAmount = sumAmount;
        getBytes(0);
    }

    @Override
    protected final byte[] buildData() {
        int len = 2, pos = 1;
        if (productLine1 != null) {
            len += productLine1.length();
            pos += productLine1.length();
        }
        if (productLine2 != null) {
            len += productLine2.length() + 1;
            pos += productLine2.length() + 1;
        }
        byte sumBytes[] = null;
        if (sumAmount != null) {
            len += 1;
            // The amount keeps at most two decimals and always uses a dot as separator.
            sumBytes = FiscalUtils.toBytes(FiscalUtils.amountFormat.format(sumAmount));
            len += sumBytes.length;
        }

        byte[] data = new byte[len];
        data[0] = CMD;

        if (productLine1 != null) {
            final byte[] line1bytes = FiscalUtils.toBytes(productLine1);
            System.arraycopy(line1bytes, 0, data, 1, line1bytes.length);
        }
        if (productLine2 != null) {
            data[productLine1.length() + 1] = (byte) '\n';
            final byte[] line2bytes = FiscalUtils.toBytes(productLine2);
            System.arraycopy(line2bytes, 0, data, productLine1.length() + 1 + 1, line2bytes.length);
        }
        data[pos] = (byte) '\t';
        if (sumBytes != null) {
            // The amount is right-aligned at the end of the array, which leaves index pos + 1 for
            // the pay mode.
            System.arraycopy(sumBytes, 0, data, len - sumBytes.length, sumBytes.length);
            data[pos + 1] = (byte) payMode;
        }
        return data;
    }

    public final char getPayMode() {
        return payMode;
    }

    public final Double getSumAmount() {
        return sumAmount;
    }

    public final String getProductLine2() {
        return productLine2;
    }

    public final String getProductLine1() {
        return productLine1;
    }
}
