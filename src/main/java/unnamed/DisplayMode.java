package unnamed;

/**
 * Customer display action of a V line: 0 clears the display, 1 and 2 show the text on the
 * HEADER or the FOOTER line.
 */
public enum DisplayMode {
	CLEAR("0"),
	HEADER("1"),
	FOOTER("2");

	private final String cod;

	DisplayMode(String cod) {
		this.cod = cod;
	}

	/**
	 * null for an unknown code.
	 */
	public static DisplayMode getByCod(String cod) {
		for (DisplayMode mode : values()) {
			if (mode.cod.equals(cod.trim())) {
				return mode;
			}
		}
		return null;
	}
}
