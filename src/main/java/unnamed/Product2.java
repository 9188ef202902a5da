/*
 * Sale item with a name, price, quantity, an extra amount and a one-character VAT code. The
 * constructors go through the setters, so price and quantity are normalised the same way however
 * the item is built.
 */
package unnamed;

import java.io.Serializable;

public final class Product2 implements Serializable
        /*
         * Articol comercial operat pe bonul fiscal sau pe raport.
         */ {
    private double adaos;
    private double price;
    private double quantity;
    private char codTva;
    private String name;

    public Product2(String name, double price, double quantity, double adaos, char codTva) {
        setName(name);
        setPrice(price);
        setQuantity(quantity);
        setAdaos(adaos);
        setCodTva(codTva);
    }

    /**
     * Sets the extra amount to 0.
     */
    public Product2(String name, double price, double quantity, char codTva) {
        this(name, price, quantity, 0.0, codTva);
    }

    public final void setCodTva(char cod) {
        codTva = cod;
    }

    public final char getCodTva() {
        return codTva;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final double getPrice() {
        return price;
    }

    /**
     * Formats and parses back, so the stored value keeps only what formatPrice keeps, and getPrice
     * returns that value, not the argument.
     */
    public final void setPrice(double price) {
        this.price = CommonUtils.parseDouble(ArgParser.formatPrice(price));
    }

    public final double getQuantity() {
        return quantity;
    }

    public final void setQuantity(double quantity) {
        // Same round trip, through formatQuantity.
        this.quantity = CommonUtils.parseDouble(ArgParser.formatQuantity(quantity));
    }

    public final double getAdaos() {
        return adaos;
    }

    /**
     * Stored as given, with no rounding.
     */
    public final void setAdaos(double adaos) {
        this.adaos = adaos;
    }

    @Override
    public final String toString() {
        StringBuilder s = new StringBuilder();

        s.append("Produs nume = ").append(name);
        s.append(", price = ").append(price);
        s.append(", quantity = ").append(quantity);
        // The extra amount is shown only when nonzero.
        s.append(adaos != 0 ? ", adaos = " + adaos : "");
        s.append(", tva = ").append(codTva);
        return s.toString();
    }

}
