/*
 * Answers an action event by queuing an ActivateLicenseTask with SwingUtilities.invokeLater, so
 * the license activation flow runs later on the Swing event thread.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class ActivateLicenseListener implements ActionListener {
	final EcrMainGuiImpl gui;

	public ActivateLicenseListener(EcrMainGuiImpl gui) {
		this.gui = gui;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		SwingUtilities.invokeLater(new ActivateLicenseTask(this));
	}

}
