package unnamed;

/**
 * One sale of a SalesReport, known by its name.
 */
public final class Sale extends UniqueEntity {
	public String name;

	public Sale(String name) {
		this.name = name;
	}
}
