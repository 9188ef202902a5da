/*
 * Builds the payload of command 51: the print and display flags as 1 or 0, a discount code, and
 * the discount value, each ended by a tab.
 */
package unnamed;

public final class ReceiptOptionsCommand extends Command2 {
    private boolean print;
    private boolean display;
    private Double reducere;
    private int discountType;

    public ReceiptOptionsCommand(final boolean print, final boolean display,
	    final Double reducere, final int typeDiscount) {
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
	// These codes differ from the ones SaleLine sends. Percentage discount is 2, value discount 4,
	// percentage increase 1 and value increase 3.
	switch (discountType) {
	case DiscountType.NO_DISCOUNT:
	    s += "0";
	    break;
	case DiscountType.DISCOUNT_PROCENTUAL:
	    s += "2";
	    break;
	case DiscountType.DISCOUNT_VALORIC:
	    s += "4";
	    break;

	case DiscountType.MAJORARE_PROCENTUAL:
	    s += "1";
	    break;
	case DiscountType.MAJORARE_VALORIC:
	    s += "3";
	    break;
	}
	s += "\t";
	// For NO_DISCOUNT the value field stays empty, so two tabs follow each other. Any other type,
	// including one the first switch did not map, adds the formatted value. For example, print on,
	// display off and DISCOUNT_PROCENTUAL with 10 give 1, 0, 2 and the formatted 10, each ended by
	// a tab.
	switch (discountType) {
	case DiscountType.NO_DISCOUNT:
	    break;
	default:
	    s += reducereVal;
	    break;
	}
	s += "\t";
	return s.getBytes();
    }

}
