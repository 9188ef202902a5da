package unnamed;

/**
 * Printed fiscal-memory report kind, sent as the first field of commands 94 and 95:
 * 0 = summary, 1 = detailed.
 */
public enum ReportType2 {
	SUMAR_PRINT("0"),
	DETALIAT_PRINT("1");

	private final String cod;

	ReportType2(String cod) {
		this.cod = cod;
	}

	public final String getCod() {
		return cod;
	}
}
