package unnamed;

/**
 * Error codes the device returns in the first reply field for fiscal receipt commands.
 */
public enum ReceiptErrorType {
	TIP_PLATA_FARA_REST_SI_SUMA_MAI_MARE("-111017", "Tipul de plata nu permite rest si suma este mai mare decat restul de plata"),
	/** Any other code the device refuses a command with. */
	EROARE_CASA(null, "Casa de marcat a refuzat comanda");

	private final String code;
	private final String roText;

	ReceiptErrorType(String code, String roText) {
		this.code = code;
		this.roText = roText;
	}

	/**
	 * EROARE_CASA when the code is not listed.
	 */
	public static ReceiptErrorType getByCode(String code) {
		for (ReceiptErrorType type : values()) {
			if (code != null && code.equals(type.code)) {
				return type;
			}
		}
		return EROARE_CASA;
	}

	public final String getRoText() {
		return roText;
	}
}
