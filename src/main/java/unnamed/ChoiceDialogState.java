/*
 * Holds the one-element result array and the dialog that a choice button fills in and then closes.
 */
package unnamed;

import javax.swing.JDialog;

final class ChoiceDialogState {
	String[] choices;
	JDialog dialog;

	private ChoiceDialogState() {
		super();
	}

	ChoiceDialogState(String[] choices, JDialog dialog) {
		this();
		this.choices = choices;
		this.dialog = dialog;
	}
}
