package unnamed;

/**
 * Report code of an R line. Codes 0 to 4 select a report by Z numbers, 5 to 9 a report by dates
 * (dd-MM-yy): printed summary or detailed fiscal-memory report, or the XML export.
 */
public enum ReportCode {
	z_sumar("0"),
	z_detaliat("1"),
	z_xml("2"),
	data_sumar("5"),
	data_detaliat("6"),
	data_xml("7"),
	luna_xml("8");

	private final String cod;

	ReportCode(String cod) {
		this.cod = cod;
	}

	/**
	 * null for an unknown code.
	 */
	public static ReportCode getByCod(String cod) {
		for (ReportCode code : values()) {
			if (code.cod.equals(cod.trim())) {
				return code;
			}
		}
		return null;
	}
}
