package unnamed;

import java.util.Vector;

public final class SalesReport extends UniqueEntity {
    private Vector sales = new Vector<>();

    public final void addSale(String name) {
        Sale s1 = new Sale(name);

        sales.add(s1);
    }

    /**
     * A shallow copy; adding to it does not change the report.
     */
    public final Vector getSales() {
        return (Vector) sales.clone();
    }

}
