/*
 * Changes the configuration password through a three-field dialog. The current entry is checked
 * against the stored SHA-1 hash, and the two new entries must match. The new hash is then written
 * to the config file and the program exits, so the user must start it again. A wrong current
 * password or mismatched new entries only shows an error. An IOException while writing is logged
 * and reported.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import net.miginfocom.swing.MigLayout;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class ChangePasswordListener implements ActionListener {

	private EcrMainGuiImpl gui;

	public ChangePasswordListener(EcrMainGuiImpl gui) {
		this.gui = gui;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		try {
			// A null array means the dialog was not confirmed; otherwise index 0 holds the current
			// password and indexes 1 and 2 hold the new one typed twice.
			String[] passwords = askPassword(EcrMainGuiImpl.getDialogParent(gui));
			if (passwords != null) {
				String pass = gui.properties.getProperty(ConfigKey.hashedPassword.toString());
				if (LicenseManager.checkSha1(passwords[0], pass)) {
					String newPass = passwords[1];
					if (newPass.equals(passwords[2])) {
						gui.properties.setProperty(ConfigKey.hashedPassword.toString(), LicenseManager.sha1(newPass));
						// Properties.store writes every property held in gui.properties, not only
						// the password hash, into EcrMainDaemon.configPath.
						try (FileWriter writer = new FileWriter(ro.ixsanix.ecr.EcrMainDaemon.configPath)) {
							gui.properties.store(writer, "");
						}
						Dialogs.showInfoMessage(EcrMainGuiImpl.getDialogParent(gui), MessageKind.SUCCESS + " Programul se va inchide. Trebuie repornit manual !", MessageKind.INFO);
						// Exit is reached only after the store succeeds; an IOException jumps to
						// the catch below and the program keeps running.
						CommonUtils.exit();
					}
					else {
						Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(gui), "Parolele noi nu coincid", MessageKind.ERROR);
					}
				}
				else {
					Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(gui), "Parola actuala gresita", MessageKind.ERROR);
				}

			}
		} catch (IOException e2) {
			AppLogger.error("EcrMainGui", e2);
			Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(gui), "Parola nu a fost salvata : " + e2.getMessage(), MessageKind.ERROR);
		}
	}

	/**
	 * Lays out three labelled password fields with MigLayout in an option dialog and returns their
	 * texts only when the first button is pressed; any other outcome returns null.
	 */
	private String[] askPassword(Component parent) {
		String title = "Schimbare parola";
		String[] options = { "OK", "Cancel" };
		String[] result = null;
		JPanel panel = new JPanel(new MigLayout());
		JPasswordField pf = new JPasswordField(10);
		panel.add(new JLabel("Parola actuala:"));
		panel.add(pf, "wrap");
		JPasswordField pf2 = new JPasswordField(10);
		panel.add(new JLabel("Parola noua :"));
		panel.add(pf2, "wrap");
		JPasswordField pf3 = new JPasswordField(10);
		panel.add(new JLabel("Parola din nou:"));
		panel.add(pf3, "wrap");
		int ok = JOptionPane.showOptionDialog(parent, panel, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
		// "OK" is option index 0, which equals JOptionPane.OK_OPTION; "Cancel" gives 1 and closing
		// the window gives CLOSED_OPTION (-1), both leaving result null.
		if (ok == JOptionPane.OK_OPTION) {
			result = new String[3];
			result[0] = new String(pf.getPassword());
			result[1] = new String(pf2.getPassword());
			result[2] = new String(pf3.getPassword());
		}

		if (result != null)
			return result;
		return null;
	}
}
