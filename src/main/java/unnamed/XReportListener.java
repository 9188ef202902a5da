/*
 * Prints an X report after three gates. The shared ECR type must support X reports, and the
 * license must have the X/Z reports feature. Unless the configuration turns the prompt off, the
 * entered password must also match the stored hash.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class XReportListener implements ActionListener {

    private EcrMainGuiImpl gui;

    public XReportListener(EcrMainGuiImpl gui) {
        this.gui = gui;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Luam ecrType
        // Vedem daca suporta XReport
        if ( AppState.getInstance().ecrType.isSupportsX() ) {
            if( LicenseManager.getInstance().hasFeature( FeatureFlag.xzReportsEnabled ) ) {


            // The property defaults to true, so a missing entry still requires the password. Any
            // value other than true, in any letter case, disables the prompt.
            boolean usePassword = Boolean.parseBoolean(gui.properties.getProperty(ConfigKey.passwordForXReport.name(), "true"));

            String password = null;
            if (usePassword) {// configuratie
                password = Dialogs.askPassword(EcrMainGuiImpl.getDialogParent(this.gui), "Introduceti parola de configurare");// ask for password
            }
            // daca e parola chiar parola
            String currentPassword = gui.properties.getProperty(ConfigKey.hashedPassword.toString());
            // A null or non-matching password skips printing with no message. With the prompt off,
            // password stays null and the second condition lets printing through.
            if ((password != null && LicenseManager.checkSha1(password, currentPassword)) || !usePassword) {
                // The X report is issued through printXReport.
                AppState.getInstance().driver.printXReport();
            }
		   	            
        }             
        else {
            Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(this.gui),
                "Nu aveti acces la aceasta functie. Achizitionati un pachet superior", MessageKind.ERROR);
        }
        } else {
            Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(this.gui),
                    "Functie nesuportata de acest model de casa de marcat", MessageKind.ERROR);
        }


    }

}
