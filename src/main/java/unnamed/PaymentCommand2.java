/*
 * Builds the payload of payment command 53 from a payment-mode character and an amount, and counts
 * how many times the amount was corrected.
 */
package unnamed;

import java.io.Serializable;

public final class PaymentCommand2 extends Command2 implements Serializable {
    private char payMode;
    private Double sumAmount;
    private int correctedXTimes = 0;

    public PaymentCommand2(final char payMode, final Double sumAmount) {
	this.CMD = 53;
	this.payMode = payMode;
	this.sumAmount = sumAmount;
    }

    @Override
    public final byte[] buildData() {
	String s = payMode + "\t";
	// A null amount is sent as 0.00, and mode '9' gets an extra field containing 1.
	String sum = "0.00";
	if (sumAmount != null)
	    sum = FiscalUtils.amountFormat.format(sumAmount);
	s += sum + "\t";
	if (payMode == '9') {
	    s += "1" + "\t";
	}
	return s.getBytes();
    }

    public final char getPayMode() {
	return payMode;
    }

    public final Double getSumAmount() {
	return sumAmount;
    }

    public final void setSumAmount(final Double sumAmount) {
	this.sumAmount = sumAmount;
    }

    /**
     * Returns true for the first four calls and false from the fifth on, because the counter is
     * checked after it is increased.
     */
    public final boolean increaseCorrections() {
	correctedXTimes++;
	if (correctedXTimes >= 5)
	    return false;
	return true;
    }
}
