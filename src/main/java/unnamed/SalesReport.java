/*
 * Report listing sales by name; getSales returns a shallow copy of the list.
 */
package unnamed;

import java.util.Vector;

public final class SalesReport extends UniqueEntity {
    private Vector sales = new Vector<>();

    public final void addSale(String name) {
        sales.add(new Sale(name));
    }

    public final Vector getSales() {
        return (Vector) sales.clone();
    }

}
