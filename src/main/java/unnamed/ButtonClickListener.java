/*
 * Copies the clicked choice button's action command into the shared ChoiceDialogState's first
 * slot, then disposes the dialog to end its modal wait.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ButtonClickListener implements ActionListener {
	private ChoiceDialogState dialogState;

	ButtonClickListener(ChoiceDialogState dialogState) {
		this.dialogState = dialogState;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		dialogState.choices[0] = command;
		dialogState.dialog.dispose();
	}
}
