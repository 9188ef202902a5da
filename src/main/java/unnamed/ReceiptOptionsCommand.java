package unnamed;

public final class ReceiptOptionsCommand extends Command2 {
    private boolean print;
    private boolean display;
    private Double reducere;
    private DiscountType discountType;

    public ReceiptOptionsCommand(final boolean print, final boolean display,
	    final Double reducere, final DiscountType typeDiscount) {
	this.CMD = 51;
	this.print = print;
	this.display = display;
	this.reducere = reducere;
	this.discountType = typeDiscount;
    }

    @Override
    public final byte[] buildData() {
	String s = "";
	if (print)
	    s += "1";
	else
	    s += "0";
	s += "\t";
	if (display)
	    s += "1";
	else
	    s += "0";
	s += "\t";
	final String reducereVal = CommonUtils.formatNumber(reducere);
	// These codes differ from the ones SaleLine sends. Percentage discount is 2, value discount 7,
	// percentage increase 1 and value increase 3. A null discountType throws here.
	switch (discountType) {
	case NO_DISCOUNT:
	    s += "0";
	    break;
	case DISCOUNT_PROCENTUAL:
	    s += "2";
	    break;
	case DISCOUNT_VALORIC:
	    s += "7";
	    break;

	case MAJORARE_PROCENTUAL:
	    s += "1";
	    break;
	case MAJORARE_VALORIC:
	    s += "3";
	    break;
	}
	s += "\t";
	// For NO_DISCOUNT the value field stays empty.
	switch (discountType) {
	case NO_DISCOUNT:
	    break;
	default:
	    s += reducereVal;
	    break;
	}
	s += "\t";
	return s.getBytes();
    }

}
