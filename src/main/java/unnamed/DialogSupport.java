package unnamed;

import javax.swing.JOptionPane;

/**
 * Set-up shared by the message dialogs.
 */
final class DialogSupport {

	/** Dialogs shown without a parent open over the main window, once it exists. */
	static void prepare() {
		if (AppWindow.window != null) {
			JOptionPane.setRootFrame(AppWindow.window);
		}
	}
}
