/*
 * Builds the payload of sale command 49 for one receipt line: name, tax code, price, quantity, a
 * discount code with its value, department and unit. The constructor moves a negative quantity's
 * sign onto the price and stores zero discounts as null. As a result buildData always sees a
 * non-negative quantity, and when both discounts are set only the absolute one is sent.
 */
package unnamed;

import java.io.Serializable;

public final class SaleLine extends Command2 implements Serializable {
    private static final long serialVersionUID = 2872825453895697865L;
    private String productLine1;
    private char taxCD;
    private double price;
    private double quantity;
    private Double reducereAbs;
    private Double reducerePercent;
    private String unitateMasura;
    private String departament;

    public SaleLine(final String productLine1, final char taxCD,
	    final double price, final Double quantity,
	    final Double reducereAbs, final Double reducerePercent,
	    final String unitateMasura, final String departament) {
	this.CMD = 49;
	this.productLine1 = productLine1;
	this.taxCD = taxCD;
	this.unitateMasura = unitateMasura;
	this.departament = departament;
	this.price = price;
	this.quantity = quantity;
	// A negative quantity is made positive and the price sign is flipped, so quantity -2 at price
	// 5 is stored as quantity 2 at price -5. The quantity is unboxed, so a null throws
	// NullPointerException.
	if (quantity < 0) {
	    this.price = -price;
	    this.quantity = -quantity;
	}
	if (reducereAbs != null && reducereAbs != 0)
	    this.reducereAbs = reducereAbs;
	else
	    this.reducereAbs = null;
	if (reducerePercent != null && reducerePercent != 0)
	    this.reducerePercent = reducerePercent;
	else
	    this.reducerePercent = null;
    }

    /**
     * As in the constructor, zero is stored as null, so a percentage discount still applies.
     */
    public final void setReducereAbs(final Double reducereAbs) {
	this.reducereAbs = reducereAbs != null && reducereAbs != 0 ? reducereAbs : null;
	getBytes(0);
    }

    /**
     * Unlike setReducereAbs, this setter keeps zero. A zero percentage with no absolute discount
     * is therefore sent as code 0 with an empty value.
     */
    public final void setReducerePercent(final Double reducerePercent) {
	this.reducerePercent = reducerePercent;
	getBytes(0);
    }

    @Override
    public final byte[] buildData() {
	// Percent signs are doubled before the name is cut, so the 72-character limit counts each
	// doubled sign as two characters.
	String productNm = productLine1.replace("%", "%%");
	final int endIdx = Math.min(productNm.length(), 72);
	productNm = productNm.substring(0, endIdx);

	String s = productNm + "\t" + taxCD + "\t";
	s += FiscalUtils.amountFormat.format(price) + "\t";
	s += FiscalUtils.quantityFormat.format(quantity) + "\t";
	// cod reducere:
	// 0 - No discount
	// 1 - Discount procentual
	// 2 - Majorare procentuala
	// 3 - Discount valoric
	// 4 - Majorare valorica
	String reducereVal = null;
	// Codes follow the table above: a positive absolute discount gives 3, a negative one 4, a
	// positive percentage 1, and a negative one 2. The absolute discount is checked first, so it
	// wins when both are set. For example, reducereAbs 1.5 sends code 3 and 1.5 in amountFormat.
	int reducereTip = 0;
	if (reducereAbs != null) {
	    if (reducereAbs > 0) {
		reducereTip = 3;
	    } else if (reducereAbs < 0) {
		reducereTip = 4;
	    }
	    reducereVal = FiscalUtils.amountFormat.format(reducereAbs.doubleValue());
	} else if (reducerePercent != null) {
	    if (reducerePercent > 0) {
		reducereTip = 1;
	    } else if (reducerePercent < 0) {
		reducereTip = 2;
	    }
	    reducereVal = FiscalUtils.amountFormat.format(reducerePercent.doubleValue());
	}

	// With no discount the line carries code 0 and an empty value field, which keeps the field
	// count the same.
	if (reducereTip > 0) {
	    s += reducereTip + "\t";
	    s += reducereVal + "\t";
	} else {
	    s += "0\t" + "\t";
	}
	s += departament + "\t";
	// The unit is passed through padString with width 6 and no pad character; a null department is
	// written as the text null.
	s += CommonUtils.padString(6, unitateMasura, null, false) + "\t";
	return s.getBytes();
    }

    public final String getProductLine1() {
	return productLine1;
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
	return productLine1 + " tax " + taxCD + " price " + price + " qty "
		+ quantity + " reducereAbs " + reducereAbs + " reducereProcent "
		+ reducerePercent;
    }

}
