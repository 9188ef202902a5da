/*
 * Toggles the main frame on a mouse release. A visible frame is hidden and iconified; a hidden one
 * is shown and restored to the normal state.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class TrayToggleListener extends MouseAdapter {

	private EcrMainGuiImpl gui;

	public TrayToggleListener(EcrMainGuiImpl gui) {
		this.gui = gui;
	}

	@Override
	public final void mouseReleased(MouseEvent e) {
		// Visibility alone picks the branch, so a frame that is visible but already iconified is
		// hidden.
		if (EcrMainGuiImpl.getMainFrame(gui).isVisible()) {
			EcrMainGuiImpl.getMainFrame(gui).setVisible(false);
			EcrMainGuiImpl.getMainFrame(gui).setExtendedState(JFrame.ICONIFIED);
		} else {
			EcrMainGuiImpl.getMainFrame(gui).setVisible(true);
			EcrMainGuiImpl.getMainFrame(gui).setExtendedState(JFrame.NORMAL);
		}
	}
}
