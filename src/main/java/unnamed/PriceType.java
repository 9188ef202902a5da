package unnamed;

public enum PriceType {

	PRICE_DENOMINATED("Pretul este denominat", 0, 0, 0), PRICE_SELLTEXT_COMPATIBLE("Pretul nu e denominat (compatibilitate SellText)", 2, 2, 2);
	private String text;
	private int priceForcedDigits;
	private int paymentForcedDigits;
	private int incarcaForcedDigits;

	PriceType(String s, int j, int k, int l) {
		this.text = s;
		this.incarcaForcedDigits = l;
		this.paymentForcedDigits = k;
		this.priceForcedDigits = j;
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
