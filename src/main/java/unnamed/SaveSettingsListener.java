/*
 * Saves the settings form. It checks the port, asks for the configuration password when required,
 * and copies each form field into gui.properties under its ConfigKey. It then writes the whole
 * property set to EcrMainDaemon.configPath and exits, so the new values apply only after a manual
 * restart. A bad port or wrong password returns before any property is changed. A write error is
 * logged and shown, and the program stays open.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;

import ro.ixsanix.ecr.EcrMainDaemon;
import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class SaveSettingsListener implements ActionListener {

	private EcrMainGuiImpl gui;

	public SaveSettingsListener(EcrMainGuiImpl gui) {
		this.gui = gui;
	}

	@Override
	public final void actionPerformed(final ActionEvent e) {
		// A null result makes the listener show "Completati corect campurile" and return before
		// anything is changed.
		String port = EcrMainGuiImpl.getPortConnectionString(gui);
		if (port == null) {
			Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(gui), "Completati corect campurile", MessageKind.ERROR);
			return;
		}

		// The default "true" applies when the key is missing, so such a config still requires the
		// password. Only a stored "false" (any case, per Boolean.parseBoolean) skips the prompt.
		boolean settingsPasswordlSRequired = Boolean
				.parseBoolean(gui.properties.getProperty(ConfigKey.settingsPasswordlSRequired.name(), "true"));
		String password = null;
		if (settingsPasswordlSRequired) {
			password = Dialogs.askPassword(EcrMainGuiImpl.getDialogParent(gui), "Introduceti parola de configurare");
		}
		String pass = gui.properties.getProperty(ConfigKey.hashedPassword.toString());
		// When no password is required, password stays null and this test is true, but the inner
		// check lets the save continue. When it is required, a null answer or a hash mismatch
		// stops here.
		if (password == null || !LicenseManager.checkSha1(password, pass)) {
			if (settingsPasswordlSRequired) {
				Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(gui), "Parola actuala gresita", MessageKind.ERROR);
				return;
			}
		}

		// Values are stored as the raw field text from here on; the port is the only value checked
		// above.
		gui.properties.setProperty(ConfigKey.ecrPort.toString(), port);
		gui.properties.setProperty(ConfigKey.ecrSpeed.toString(), EcrMainGuiImpl.getSerialSpeedField(gui).getText());
		// Model and serial-library selections are stored via toString. PrevalidationType and
		// PriceType use name() below because their toString returns display text.
		gui.properties.setProperty(ConfigKey.ECR_TYPE.toString(), EcrMainGuiImpl.getEcrModelCombo(gui).getSelectedItem().toString());
		gui.properties.setProperty(ConfigKey.SERIAL_TYPE.toString(), EcrMainGuiImpl.getSerialLibCombo(gui).getSelectedItem().toString());
		gui.properties.setProperty(ConfigKey.NATIVE_DIR.toString(), EcrMainGuiImpl.getNativeDirField(gui).getText());
		gui.properties.setProperty(ConfigKey.NATIVE_CHARSET.toString(), EcrMainGuiImpl.getCharsetField(gui).getText());
		gui.properties.setProperty(ConfigKey.nrLogic.toString(), EcrMainGuiImpl.getLogicNumberField(gui).getText());
		gui.properties.setProperty(ConfigKey.NATIVE_EXTENSIONS.toString(), EcrMainGuiImpl.getExtensionsField(gui).getText());

		gui.properties.setProperty(ConfigKey.ELIBERARE_TVA_COD.toString(), gui.eliberareTvaCodField.getText());
		gui.properties.setProperty(ConfigKey.ELIBERARE_TVA_COTA.toString(), gui.tvaCotaField.getText());
		gui.properties.setProperty(ConfigKey.ELIBERARE_PRODUS_NUME.toString(), gui.eliberareProdusNumeField.getText());
		gui.properties.setProperty(ConfigKey.ELIBERARE_PRODUS_COD.toString(), gui.eliberareProdusCodField.getText());
		gui.properties.setProperty(ConfigKey.ELIBERARE_PRODUS_CODDEPARTAMENT.toString(), gui.codDepartamentField.getText());

		gui.properties.setProperty(ConfigKey.CARD_CODCASA.toString(), gui.cardCodCasaField.getText());
		gui.properties.setProperty(ConfigKey.CARD_NUME.toString(), gui.cardNumeField.getText());

		gui.properties.setProperty(ConfigKey.COMISION_PROCENT.toString(), gui.comisionProcentField.getText());
		gui.properties.setProperty(ConfigKey.COMISION_TVA_COD.toString(), gui.comisionTvaCodField.getText());
		gui.properties.setProperty(ConfigKey.COMISION_TVA_COTA.toString(), gui.tvaCotaField.getText());
		gui.properties.setProperty(ConfigKey.COMISION_PRODUS_NUME.toString(), gui.comisionProdusNumeField.getText());
		gui.properties.setProperty(ConfigKey.COMISION_PRODUS_COD.toString(), gui.comisionProdusCodField.getText());
		gui.properties.setProperty(ConfigKey.COMISION_PRODUS_CODDEPARTAMENT.toString(), gui.codDepartamentField.getText());

		// For example, the saved value is "REJECT_BONURI_ERONATE", not the combo text "Refuza
		// bonurile eronate".
		gui.properties.setProperty(ConfigKey.PREVALIDARE_TYPE.toString(), ((PrevalidationType) EcrMainGuiImpl.getPrevalidationCombo(gui).getSelectedItem()).name());
		// Likewise stores "PRICE_SELLTEXT_COMPATIBLE" rather than its description text.
		gui.properties.setProperty(ConfigKey.PRICE_TYPE.toString(), ((PriceType) EcrMainGuiImpl.getPriceTypeCombo(gui).getSelectedItem()).name());

		gui.properties.setProperty(ConfigKey.SINGLEMODE_CMDFILE.toString(), EcrMainGuiImpl.getCmdFileField(gui).getText());
		gui.properties.setProperty(ConfigKey.SINGLEMODE_ANSWERFILE.toString(), EcrMainGuiImpl.getAnswerFileField(gui).getText());

		gui.properties.setProperty(ConfigKey.RESIDENTMODE_ANSWERDIR.toString(), EcrMainGuiImpl.getAnswerDirField(gui).getText());
		gui.properties.setProperty(ConfigKey.RESIDENTMODE_ANSWERFILE.toString(), EcrMainGuiImpl.getAnswerFileNameField(gui).getText());

		gui.properties.setProperty(ConfigKey.NATIVE_DIR_MOVE.toString(), EcrMainGuiImpl.getMoveDirField(gui).getText());
		gui.properties.setProperty(ConfigKey.ANSWERFILE_TIMEFORMAT.toString(), EcrMainGuiImpl.getTimeFormatField(gui).getText());
		gui.properties.setProperty(ConfigKey.ANSWERFILE_DATEFORMAT.toString(), EcrMainGuiImpl.getDateFormatField(gui).getText());

		gui.properties.setProperty(ConfigKey.paymentRemapping.toString(), EcrMainGuiImpl.getPaymentRemapField(gui).getText());

		gui.properties.setProperty(ConfigKey.reportXmlExternalFolderRoot.toString(), gui.xmlRootField.getText());
		gui.properties.setProperty(ConfigKey.reportPeriodicExternalFolderRoot.toString(), gui.periodicRootField.getText());
		// The checkbox state becomes the text "true" or "false" by string concatenation.
		gui.properties.setProperty(ConfigKey.answerInTheSameFile.toString(), EcrMainGuiImpl.getAnswerInSameFileBox(gui).isSelected() + "");
		gui.properties.setProperty(ConfigKey.tvaRemapping.toString(), EcrMainGuiImpl.getTvaRemapField(gui).getText());

		gui.properties.setProperty(ConfigKey.syntaxType.name(), ((SyntaxType) EcrMainGuiImpl.getSyntaxCombo(gui).getSelectedItem()).name());

		// Properties.store writes every property, including keys not on this form. The exit runs
		// only after the write and the info dialog complete.
		try (FileWriter writer = new FileWriter(EcrMainDaemon.configPath)) {
			gui.properties.store(writer, "");
			Dialogs.showInfoMessage(EcrMainGuiImpl.getDialogParent(gui), MessageKind.SUCCESS + ". Programul se va inchide. Trebuie repornit manual !", MessageKind.INFO);
			CommonUtils.exit();
		} catch (IOException e2) {
			AppLogger.error("EcrMainGui", e2);
			Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(gui), "Setarile nu au fost salvate : " + e2.getMessage(), MessageKind.ERROR);
		}

	}

}
