/*
 * Both inputs must pass an integer check and then a positivity check before anything is sent. The
 * pair reaches printReceiptCopy under the keys NR_Z and NR_BON. The Z prompt always comes first,
 * and the receipt prompt is reached only if the Z text was an integer.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import ro.ixsanix.ecr.EcrMainGuiImpl;

/**
 * Asks for a Z number and a receipt number and passes them to the driver.
 */
public final class ReceiptCopyListener
        implements ActionListener {

    private EcrMainGuiImpl gui;

    public ReceiptCopyListener(EcrMainGuiImpl gui) {
        this.gui = gui;
    }


    @Override
    public final void actionPerformed(ActionEvent e) {
        // This ordered, synchronized map carries the request parameters to the driver.
        Map _mapIn = Collections.synchronizedMap(new LinkedHashMap());

        String _zString;
        // Prefilled with lastZNumber, so pressing OK reuses that value; any non-integer text aborts
        // with a warning.
        if (!StringUtils.isInteger(_zString =
                JOptionPane.showInputDialog(EcrMainGuiImpl.getDialogParent(gui),
                        "Numarul de Z ( OK direct pt ultimul bon )", AppState.getInstance().lastZNumber + ""))) {
            Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(gui), "Textul introdus nu este un numar intreg", MessageKind.WARNING);
            return;
        }
        String _receiptString;
        // The prompt is prefilled from AppState's lastReceiptInZ. A non-integer here aborts with
        // nothing sent, even though the Z number was already accepted.
        if (!StringUtils.isInteger(_receiptString =
                JOptionPane.showInputDialog(EcrMainGuiImpl.getDialogParent(gui), "Numarul de bon din Z ( OK direct pt ultimul bon )", AppState.getInstance().lastReceiptInZ + ""))) {
            Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(gui), "Textul introdus nu este un numar intreg", MessageKind.WARNING);
            return;
        }
        // Both strings have passed isInteger by now, so the range check below runs only after both
        // dialogs are answered.
        int _z = Integer.parseInt(_zString);
        int _receipt = Integer.parseInt(_receiptString);
        // Both numbers must be at least 1. Z 12 with receipt 3 is sent, while Z 12 with receipt 0
        // only shows the warning.
        if (_z > 0 && _receipt > 0) {
            _mapIn.put("NR_Z", _z);
            _mapIn.put("NR_BON", _receipt);
            AppState.getInstance().driver.printReceiptCopy(_mapIn);
        } else {
            Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(gui), "Ambele numere trb sa fie >= 1", MessageKind.WARNING);
            return;
        }
    }

}
