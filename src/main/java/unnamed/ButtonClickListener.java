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
		ChoiceDialogState state = this.dialogState;
		String command = e.getActionCommand();
		ChoiceDialogState target = state;
		target.choices[0] = command;
		target.dialog.dispose();
	}
}
