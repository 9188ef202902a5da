/*
 * Lists the prevalidation modes; toString returns the display text, so combo boxes show that text
 * while the settings listener saves name().
 */
package unnamed;

public enum PrevalidationType {
	CORECTEAZA_BONURI_DACA_SE_POATE("Incearca corectie"),
	REJECT_BONURI_ERONATE("Refuza bonurile eronate"),
	FARA_PREVALIDARE("Prevalidare dezactivata");

	private String humanText;

	PrevalidationType(String x) {
		this.humanText = x;
	}
	
	@Override
	public final String toString() {
		return humanText;
	}
}
