/*
 * Lists two receipt syntax modes; toString returns each constant's label text instead of its name.
 */
package unnamed;

public enum SyntaxType {
	COMPABILITY_OLD_ECR("Compatibilitate case vechi (Fprint-SellText-Datprint)"),
	NEW_SYNTAX_2018("Sintaxa case noi 2018");
	
	private String humanText;
	
	private SyntaxType(String txt) {
		this.humanText = txt;
	}
	
	@Override
	public final String toString() {
		return this.humanText;
	}
}
