/*
 * Implements the PropertyStore callbacks for desktop mode, sending messages, questions and
 * password prompts to dialogs parented on AppWindow.window. checkEcrType forces the user to pick a
 * device model when none is configured. It saves the chosen model to the config file and then
 * exits whether or not anything was chosen.
 */
package unnamed;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import ro.ixsanix.ecr.EcrMainDaemon;

public final class GuiEcrCallbacks implements PropertyStore {
	

	@Override
	public final void showMessage(String string, String string2) {
		Dialogs.showErrorMessage(AppWindow.window, string, string2);
	}

	@Override
	public final void showMessageOnFrame(String string, String string2) {
		Dialogs.showMessageOnFrame(AppWindow.window, string, string2);
	}

	@Override
	public final boolean isDevicePrinting() {
		// The result is the user's yes/no answer to a dialog, not a query to the device.
		return Dialogs.askYesNo(AppWindow.window, "Echipamentul fiscal tipareste ceva in acest moment ??", MessageKind.QUESTION);
	}

	@Override
	public final void showAlert(String string, String string2) {
		Dialogs.showInfoMessage(AppWindow.window, string, string2);
	}

	@Override
	public final void checkEcrType(String ecrType, Properties properties) {
		// A non-null type returns at once; only a missing type opens the chooser, and that path
		// always ends in CommonUtils.exit.
		if (ecrType == null) {
			Vector<Object> elements = new Vector<Object>();
			for (EcrType ecr : EcrType.values()) {
				elements.add(ecr);
			}
			ChoiceDialog choiceDialog = new ChoiceDialog(5, elements, false);
			// A dialog closed with nothing chosen yields null, which takes the error branch below
			// without saving anything.
			EcrType result = choiceDialog.isNothingChosen() ? null : (EcrType) choiceDialog.getSelected();
			if (result != null) {
				properties.setProperty(ConfigKey.ECR_TYPE.toString(), result.toString());
				// Models without an entry in instructionsPerEcrType skip this extra notice.
				String instructions = EcrType.instructionsPerEcrType.get(result);
				if (instructions != null) {
					Dialogs.showInfoMessage(AppWindow.window, instructions, MessageKind.WARNING);
				}
				
				Dialogs.showInfoMessage(AppWindow.window, "Programul se va inchide, trebuie repornit manual", MessageKind.WARNING);
				// Properties.store writes every property, not just ECR_TYPE. A failed write is
				// only reported, and the exit below still runs.
				try (FileWriter writer = new FileWriter(EcrMainDaemon.configPath)) {
					properties.store(writer, "");
				} catch (IOException e2) {
					AppLogger.error("EcrMainGui", e2);
					Dialogs.showErrorMessage(AppWindow.window, "Modelul ales nu a fost salvat : " + e2.getMessage(), MessageKind.ERROR);
				}
			} else {
				Dialogs.showErrorMessage(AppWindow.window, "NU Ati ales modelul de casa de marcat. Programul se va inchide, trebuie repornit manual", MessageKind.WARNING);
			}
			CommonUtils.exit();
		}
	}

	@Override
	public final boolean isHeadless() {
		return false;
	}

	@Override
	public final void remove(String title) {
		AppWindow.window.setTitle(title);
	}


	@Override
	public final boolean checkPassword(String hashedPassword) {
		String password;
		// A null answer short-circuits before checkSha1 is called and returns false.
		if ((password = Dialogs.askPassword(AppWindow.window, "Introduceti parola de configurare")) != null && LicenseManager.checkSha1(password, hashedPassword)) {
			return true;
		}
		else {
			return false;
		}
	}
}
