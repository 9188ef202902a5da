package unnamed;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.net.URI;

import javax.swing.JFrame;

/**
 * The main window of the GUI; null and not interactive in headless mode.
 */
public final class AppWindow {
	public static JFrame window;
	public static boolean interactive;

	public static boolean isCapsLockOn() {
		try {
			return Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
		} catch (UnsupportedOperationException e) {
			return false;
		}
	}

	/** Opens the link in the browser; false where the desktop cannot browse. */
	public static boolean openUrl(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return true;
			}
		} catch (Exception e) {
			AppLogger.logException(AppWindow.class, e);
		}
		return false;
	}
}
