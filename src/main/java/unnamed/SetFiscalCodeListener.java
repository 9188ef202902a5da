/*
 * Stores a customer fiscal code for the next receipt when the license has the fiscal code printing
 * feature. Non-blank text is validated as a header line and saved in AppState with a CUI prefix,
 * and then the field is cleared.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class SetFiscalCodeListener
        implements ActionListener {

    private JTextField fiscalCodeField;

    private EcrMainGuiImpl gui;

    public SetFiscalCodeListener(EcrMainGuiImpl gui, JTextField fiscalCodeField) {
        this.gui = gui;
        this.fiscalCodeField = fiscalCodeField;
    }
    @Override
    public final void actionPerformed(ActionEvent e) {
        if ( LicenseManager.getInstance().hasFeature( FeatureFlag.printCodFiscalEnabled ) ) {
            String _code;
            // Blank text does nothing and shows no message.
            if (StringUtils.isNotBlank(_code = this.fiscalCodeField.getText())) {
                if ( ! FiscalReceiptParser.isValidHeaderLine(_code) ) {
                    Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(this.gui), MessageKind.VALIDATION_ERROR, MessageKind.ERROR);
                    return;
                }
                // The typed code is kept as entered after the prefix, so 12345 becomes CUI 12345
                // and replaces any earlier value.
                AppState.getInstance().userFiscalCode = "CUI " + _code;
                this.fiscalCodeField.setText("");
                Dialogs.showInfoMessage(
                        EcrMainGuiImpl.getDialogParent(gui),
                        "CUI-ul va fi folosit la urmatorul bon fiscal trimis catre driver",
                        MessageKind.INFO);
            }
        } else {
            Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(this.gui),
                    "Nu aveti acces la aceasta functie. Achizitionati un pachet superior", MessageKind.ERROR);
            // Without the feature, the typed text is discarded too, so nothing is left waiting in
            // the field.
            this.fiscalCodeField.setText("");
        }
    }

}
