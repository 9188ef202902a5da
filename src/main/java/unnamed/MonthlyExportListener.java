/*
 * Starts the monthly export from a user action. It runs only when the license has
 * xmlReportsEnabled and the user confirms a warning that the export takes several minutes, during
 * which selling is blocked. Otherwise it shows the upgrade error on the gui's dialog parent.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class MonthlyExportListener implements ActionListener {

    private Component parent;
    private EcrMainGuiImpl gui;

    public MonthlyExportListener(EcrMainGuiImpl gui, Component parent) {
        this.gui = gui;
        this.parent = parent;
    }

    public final void actionPerformed(ActionEvent e) {
        if (LicenseManager.getInstance().hasFeature(FeatureFlag.xmlReportsEnabled)) {
            if (Dialogs.askYesNo(parent, "Exportul lunar poate dura 5-10 minute timp in care NU PUTETI VINDE.\n" +
                    "\n !!!!! DACA exportul \"nu se termina\" contactati SERVISANTUL/VANZATORUL ECHIPAMENTULUI fiscal\n" +
                    "   pentru a seta comunicatia pe USB sau LAN !!!!\n\nContinuam ?", MessageKind.QUESTION)) {
                // A no answer returns without exporting; otherwise the export runs with parent as
                // the dialog owner.
                EcrMainGuiImpl.runMonthlyExport(gui, parent);
            }
        } else {
            Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(gui), "Nu aveti acces la aceasta functie. Achizitionati un pachet superior", MessageKind.ERROR);
        }
    }
}
