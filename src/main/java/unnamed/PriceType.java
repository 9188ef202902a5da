/*
 * Defines two price modes, each with display text (also returned by toString) and forced digit
 * counts for price, payment and incarca values. PRICE_DENOMINATED forces 0 digits for all three;
 * PRICE_SELLTEXT_COMPATIBLE forces 2 for each.
 */
package unnamed;

public enum PriceType {

	PRICE_DENOMINATED("Pretul este denominat", 0, 0, 0), PRICE_SELLTEXT_COMPATIBLE("Pretul nu e denominat (compatibilitate SellText)", 2, 2, 2);
	private String text;
	private int priceForcedDigits;
	private int paymentForcedDigits;
	private int incarcaForcedDigits;

	/**
	 * The arguments come in the order price, payment, incarca, although the fields are assigned in
	 * reverse order.
	 */
	PriceType(String text, int priceForcedDigits, int paymentForcedDigits, int incarcaForcedDigits) {
		this.text = text;
		this.incarcaForcedDigits = incarcaForcedDigits;
		this.paymentForcedDigits = paymentForcedDigits;
		this.priceForcedDigits = priceForcedDigits;
	}

	public final int getIncarcaForcedDigits() {
		return incarcaForcedDigits;
	}

	public final int getPaymentForcedDigits() {
		return paymentForcedDigits;
	}

	public final int getPriceForcedDigits() {
		return priceForcedDigits;
	}

	public final String getText() {
		return text;
	}

	@Override
	public final String toString() {
		return text;
	}
}
