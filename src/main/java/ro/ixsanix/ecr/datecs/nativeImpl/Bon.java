/*
 * Holds one order's receipt data: its product lines, source text and order identifiers, plus the
 * receipt and Z numbers and status reported back by the fiscal register. A retry counter decides
 * when a receipt counts as a permanent error. The three constructors cover an order built from a
 * product Vector, one copied from any Collection, and a receipt already printed with a known
 * receipt number.
 */
package ro.ixsanix.ecr.datecs.nativeImpl;

import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

import ro.prinezo.utils.noarch.ProguardKeepMethods;
import ro.prinezo.utils.noarch.ProguardKeepNames;

import unnamed.BonStatus;
import unnamed.Product;

public class Bon implements Serializable, ProguardKeepMethods, ProguardKeepNames {

    /**
     * Fixed serial version, so stored serialized Bon objects still read back while the fields stay
     * compatible; changing it makes those streams fail to deserialize.
     */
    public static final long serialVersionUID = -111111111111111111L;

    private String source;
    private Vector<Product> products;
    private String orderIdentifier;
    /**
     * "-1" marks a Z number and receipt number that the register has not reported yet.
     */
    private String casaZ = "-1";
    private String casaBon = "-1";
    /**
     * Raised only by increaseErrCount; isPermanentError compares it with 3.
     */
    private int errorCount = 0;


    private BonStatus casaExplain;

    private int idOrder;

    public Bon(Vector<Product> products, String source, int idOrder, String orderIdentifier) {
        this.products = products;
        this.source = source;
        this.idOrder = idOrder;
        this.orderIdentifier = orderIdentifier;
    }

    /**
     * Products stay null here, so setProducts must run before getProducts, whose clone call needs
     * a list.
     */
    public Bon(String orderIdentifier, String casaBon) {
        this.casaBon = casaBon;
        this.orderIdentifier = orderIdentifier;
        this.casaExplain = BonStatus.BON_SELLED_NORMALLY;
    }

    /**
     * A null collection is rejected at once; otherwise the elements are copied into a new Vector,
     * so later changes to the caller's collection do not reach this Bon.
     */
    public Bon(Collection<Product> products, int idOrder, String orderIdentifier) {
        if (products == null)
            throw new NullPointerException();

        this.products = new Vector<>(products);
        this.idOrder = idOrder;
        this.orderIdentifier = orderIdentifier;

    }

    public String getOrderIdentifier() {
        return orderIdentifier;
    }

    public int getIdOrder() {
        return idOrder;
    }

    /**
     * Vector.clone is shallow: adding or removing in the returned list leaves this Bon's list as
     * it is, but the Product objects are shared.
     */
    public Vector<Product> getProducts() {
        return (Vector<Product>) products.clone();
    }

    public void setProducts(Vector<Product> products) {
        this.products = products;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCasaBon() {
        return casaBon;
    }

    public void setCasaBon(String casaBon) {
        this.casaBon = casaBon;
    }

    public String getCasaZ() {
        return casaZ;
    }

    public void setCasaZ(String casaZ) {
        this.casaZ = casaZ;
    }

    public BonStatus getCasaExplain() {
        return casaExplain;
    }

    public void setCasaExplain(BonStatus casaExplain) {
        this.casaExplain = casaExplain;
    }


    @Override
    public String toString() {
        return "Bon {" + source + "\n}";
    }

    public void increaseErrCount() {
        errorCount++;
    }

    /**
     * True from the third increaseErrCount call on: counts 0, 1 and 2 give false, 3 and above give
     * true.
     */
    public boolean isPermanentError() {
        if (errorCount >= 3)
            return true;
        return false;
    }
}
