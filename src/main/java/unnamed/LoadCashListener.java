package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.Callable;

import javax.swing.JTextField;

import ro.ixsanix.ecr.EcrMainGuiImpl;

/**
 * Handles cash in and cash out from two fields in one click. Each non-blank field is parsed,
 * rounded to 2 decimals, checked to be non-negative and confirmed before it is sent to the driver.
 */
public final class LoadCashListener
        implements ActionListener {


    private JTextField amountField;
    private JTextField cashOutField;

    private Callable callable;

    private EcrMainGuiImpl gui;


    public LoadCashListener(EcrMainGuiImpl gui, JTextField amountField, JTextField cashOutField, Callable callable) {
        this.gui = gui;
        this.amountField = amountField;
        this.cashOutField = cashOutField;
        this.callable = callable;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if( LicenseManager.getInstance().hasFeature( FeatureFlag.incarcaCasaEnabled ) ) {

        String _amountInString;
        if (StringUtils.isNotBlank(_amountInString = this.amountField.getText())) {
            // daca nu este un numar zecimal corect, atunci eroare, mesaj de userul si iesim
            Double _amountDouble;
            // An invalid amount returns at once, so the cash-out field and the clearing callable
            // are skipped.
            if (( _amountDouble = FiscalReceiptParser.parseDecimal(_amountInString)) == null) {
                Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(this.gui), MessageKind.VALIDATION_ERROR, MessageKind.ERROR);
                return;
            }
            // este un numar zecimal corect
            // scoatem din el ce depaseste 2 zecimale - roundToLeiBani
            _amountDouble = Double.valueOf(MathUtils.round(_amountDouble.doubleValue(), 2));
            // validam ca suma nu este negativa
            if (_amountDouble.doubleValue() < 0) {
                Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(this.gui), MessageKind.VALIDATION_ERROR, MessageKind.ERROR);
                return;
            }
            // confirmarea de catre user a actiunii dreapte - mesaj informativ + confirmare

            if ( Dialogs.askYesNo(EcrMainGuiImpl.getDialogParent(gui), 
                    "Introducem " + _amountDouble + " RON in casa"
                    , MessageKind.QUESTION) ) {
                // A declined confirmation sends nothing, but processing still goes on to the
                // cash-out field.
                AppState.getInstance().driver.moveCash(_amountDouble.doubleValue());
            }
        }

        // Runs even when cash in was blank or declined, so both operations can be done in one
        // click.
        String _cashOutInString;
        if (StringUtils.isNotBlank(_cashOutInString = this.cashOutField.getText())) {
            // daca nu este un numar zecimal corect, atunci eroare, mesaj de userul si iesim
            Double _amountDouble;
            if (( _amountDouble = FiscalReceiptParser.parseDecimal(_cashOutInString)) == null) {
                Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(this.gui), MessageKind.VALIDATION_ERROR, MessageKind.ERROR);
                return;
            }
            // este un numar zecimal corect
            // scoatem din el ce depaseste 2 zecimale - roundToLeiBani
            _amountDouble = Double.valueOf( MathUtils.round(_amountDouble.doubleValue(), 2) );
            // validam ca suma nu este negativa
            if (_amountDouble.doubleValue() < 0) {
                Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(this.gui), MessageKind.VALIDATION_ERROR, MessageKind.ERROR);
                return;
            }
            // confirmarea de catre user a actiunii dreapte - mesaj informativ + confirmare

            if ( Dialogs.askYesNo(EcrMainGuiImpl.getDialogParent(gui),
                    "Scoatem " + _amountDouble + " RON din casa",
                    MessageKind.QUESTION) ) {
                // Cash out reuses moveCash with the sign flipped: 12.5 entered is sent as -12.5.
                AppState.getInstance().driver.moveCash(-1 * _amountDouble.doubleValue() );
            }
        }


        // The fields are cleared only when neither part failed validation, even if the user
        // declined both confirmations.
        try {
            this.callable.call();
        } catch (Exception ex) {
            ;
        }
        } else {
            Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(this.gui),
                "Nu aveti acces la aceasta functie. Achizitionati un pachet superior", MessageKind.ERROR);
        }
    }

}
