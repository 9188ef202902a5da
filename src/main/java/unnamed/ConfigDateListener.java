/*
 * Sets the fiscal device's date and time from a user action. When setareDataByUserEnabled is
 * licensed, it asks for the configuration password and checks it with LicenseManager.checkSha1
 * against the hashed value stored in gui.properties. It then prompts for a date and passes it to
 * the shared driver. Without the feature it shows the upgrade error instead.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class ConfigDateListener implements ActionListener {

    private Component parent;
    private EcrMainGuiImpl gui;

    public ConfigDateListener(EcrMainGuiImpl gui, Component parent) {
        this.gui = gui;
        this.parent = parent;
    }

    public final void actionPerformed(ActionEvent e) {
        if (LicenseManager.getInstance().hasFeature(FeatureFlag.setareDataByUserEnabled)) {
            String pass = Dialogs.askPassword(EcrMainGuiImpl.getDialogParent(gui), "Introduceti parola de configurare");
            String storedPass = gui.properties.getProperty(ConfigKey.hashedPassword.toString());
            // A cancelled password prompt (null) or a wrong password ends the action without any
            // message.
            if (pass != null && LicenseManager.checkSha1(pass, storedPass)) {
                Date date = EcrMainGuiImpl.promptDate(parent);
                // A null date from promptDate stops the action before anything is sent to the
                // driver.
                if (date != null) {
                    // A yes answer runs a Z report (printZReport) before the chosen date is passed to
                    // the driver through setDateTime.
                    boolean result = Dialogs.askYesNo(AppWindow.window, "ATI AVUT BONURI FISCALE DUPA ULTIMUL RAPORT Z ( ESTE NECESAR Z ) ? ", MessageKind.QUESTION);
                    if (result) {
                        AppState.getInstance().driver.printZReport();
                    }
                    AppState.getInstance().driver.setDateTime(date);
                }
            }
        } else {
            Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(gui), "Nu aveti acces la aceasta functie. Achizitionati un pachet superior", MessageKind.ERROR);
        }
    }
}
