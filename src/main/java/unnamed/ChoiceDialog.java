package unnamed;

import java.util.Vector;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Modal list chooser: the constructor shows the items in a list of the given number of visible
 * rows and returns when OK or Cancel is pressed. Without a choice (Cancel, window closed or
 * nothing selected) isNothingChosen() is true and getSelected() is null.
 */
public final class ChoiceDialog {
	private Object selected;

	public ChoiceDialog(int rows, Vector<Object> items, boolean multi) {
		JList<Object> list = new JList<Object>(items);
		list.setVisibleRowCount(rows);
		list.setSelectionMode(multi ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
		int answer = JOptionPane.showConfirmDialog(AppWindow.window, new JScrollPane(list), "Alegeti din lista",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (answer == JOptionPane.OK_OPTION) {
			selected = list.getSelectedValue();
		}
	}

	public final boolean isNothingChosen() {
		return selected == null;
	}

	public final Object getSelected() {
		return selected;
	}
}
