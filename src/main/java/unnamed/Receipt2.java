/*
 * Collects a receipt's sales and comments in one ordered list, with separate payment and subtotal
 * lists and a printing flag. Getters return shallow copies, so callers can reorder or drop entries
 * without touching the receipt but share the element objects.
 */
package unnamed;

import java.util.Vector;

public final class Receipt2 extends UniqueEntity {
    public static final long serialVersionUID = 100;
    // Include vanzari si comentarii
    private Vector salesAndComments;
    // Include obiecte de tip PaymentEntry
    private Vector<PaymentEntry> payments;
    // Include obiecte de tip Subtotal
    private Vector subtotals;

    private boolean printing;

    /**
     * idOrder is inherited, since this class does not declare it.
     */
    public Receipt2(int idOrder) {
        this.salesAndComments = new Vector();
        this.payments = new Vector<>();

        this.subtotals = new Vector();
        this.printing = false;
        this.idOrder = idOrder;
    }

    public final boolean isPrinting() {
        return printing;
    }

    public final void setPrinting(boolean printing) {
        this.printing = printing;
    }

    /**
     * Null sales are ignored, while addComment always appends; both keep call order in the shared
     * list.
     */
    public final void addSale(SaleItem sale) {
        if (sale != null)
            this.salesAndComments.add(sale);
    }

    public final void addComment(String comm) {
        Comment comment = new Comment(comm);

        this.salesAndComments.add(comment);
    }

    public final Vector getSalesAndComments() {
        return (Vector) this.salesAndComments.clone();
    }

    public final Vector<Comment> getComments() {
        Vector<Comment> comments = new Vector<>();

        CommandRequest obj;
        for (int i = 0; i < this.salesAndComments.size(); i++) {
            // Each entry is cast to CommandRequest before the type test, so an entry of any other
            // type throws ClassCastException.
            obj = (CommandRequest) this.salesAndComments.get(i);
            if (obj instanceof Comment)
                comments.add((Comment) obj);
        }

        return comments;
    }

    public final void addPayment(PaymentEntry p) {
        this.payments.add(p);
    }

    public final Vector<PaymentEntry> getPayments() {
        return (Vector<PaymentEntry>) this.payments.clone();
    }

    public final Vector getSubtotals() {
        return (Vector) this.subtotals.clone();
    }

    /**
     * Subtotals stay apart from the sales list, so getSalesAndComments never includes them.
     */
    public final void addSubtotal(double value) {
        this.subtotals.add(new Subtotal(value));
    }

    @Override
    public final String toString() {
        return "\nMercuryFiscalReceiptImpl {" +
                "\n\tsalesAndComments=" + this.salesAndComments +
                ",\n\tpayments=" + this.payments +
                "\n}";
    }

}
