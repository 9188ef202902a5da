/*
 * Prints the journal for one Z number when the license has the periodic reports feature. It asks
 * for the number, checks that it is a positive integer and passes it to the driver under the key
 * NR_Z. Without the feature it shows an access error instead.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class JournalReportListener
        implements ActionListener {

    private EcrMainGuiImpl gui;

    public JournalReportListener(EcrMainGuiImpl gui) {
        this.gui = gui;
    }


    @Override
    public final void actionPerformed(ActionEvent e) {
        if( LicenseManager.getInstance().hasFeature( FeatureFlag.periodicReportsEnabled ) ) {

        // This insertion-ordered, synchronized map is handed to the driver as request parameters,
        // and only NR_Z is put into it.
        Map _mapIn = Collections.synchronizedMap(new LinkedHashMap());

        String _zString;
        // Prefilled with lastZNumber, like the receipt copy dialog; any non-integer text aborts with a
        // warning.
        if (!StringUtils.isInteger(_zString =
                JOptionPane.showInputDialog(EcrMainGuiImpl.getDialogParent(gui),
                        "Numarul de Z ( OK direct pt ultimul bon )", AppState.getInstance().lastZNumber + ""))) {
            Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(gui), "Textul introdus nu este un numar intreg", MessageKind.WARNING);
            return;
        }
        int _z = Integer.parseInt(_zString);
        // Zero or a negative number, such as 0, gets a warning and nothing is sent, while 5 is
        // sent as NR_Z=5.
        if (_z > 0) {
            _mapIn.put("NR_Z", _z);
            AppState.getInstance().driver.printJournal(_mapIn);
        } else {
            Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(gui), "Nr de Z trb sa fie >= 1", MessageKind.WARNING);
            return;
        }
        }
        else {
            Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(this.gui),
                    "Nu aveti acces la aceasta functie. Achizitionati un pachet superior", MessageKind.ERROR);
        }


    }

}
