/*
 * Prints a Z report and then clears the GUI log. It uses the same gates as the X report: the ECR
 * type must support Z reports and the license must have the X/Z reports feature. The configuration
 * password must also match its stored hash, unless passwordForZReport turns the prompt off.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class ZReportListener
        implements ActionListener {

    private EcrMainGuiImpl gui;

    public ZReportListener(EcrMainGuiImpl gui) {
        this.gui = gui;
    }


    @Override
    public final void actionPerformed(ActionEvent e) {
        // Luam ecrType
        // Vedem daca suporta ZReport
        if (AppState.getInstance().ecrType.isSupportsZ()) {
            if (LicenseManager.getInstance().hasFeature(FeatureFlag.xzReportsEnabled)) {
                // check pass
                boolean usePassword = Boolean.parseBoolean(gui.properties.getProperty(ConfigKey.passwordForZReport.name(), "true"));

                // A missing passwordForZReport entry reads as true. Only the text true, in any
                // letter case, keeps the prompt, so false or any other text disables it.
                String password = null;
                if (usePassword) {// configuratie
                    password = Dialogs.askPassword(EcrMainGuiImpl.getDialogParent(this.gui), "Introduceti parola de configurare");// ask for password
                }
                // daca e parola chiar parola
                String currentPassword = gui.properties.getProperty(ConfigKey.hashedPassword.toString());
                // checkSha1 compares the typed password with the hashedPassword property. A null
                // password fails the first test, so printing then depends on the prompt being off.
                if ((password != null && LicenseManager.checkSha1(password, currentPassword)) || !usePassword) {
                    AppState.getInstance().driver.printZReport();

                    // The log is cleared only after printZReport returns; a wrong password leaves it
                    // intact.
                    EcrMainGuiImpl.clearLog(this.gui);
                }
            } else {
                Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(this.gui),
                        "Nu aveti acces la aceasta functie. Achizitionati un pachet superior", MessageKind.ERROR);
            }
        } else {
            Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(this.gui),
                    "Functie nesuportata de acest model de casa de marcat", MessageKind.ERROR);
        }
    }

}
