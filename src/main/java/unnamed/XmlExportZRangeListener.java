/*
 * Runs an XML report over a Z range. It needs xmlReportsEnabled and a yes to a prompt that
 * recommends the monthly export; otherwise it shows the upgrade error or does nothing.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class XmlExportZRangeListener implements ActionListener {

    private Component parent;
    private EcrMainGuiImpl gui;

    public XmlExportZRangeListener(EcrMainGuiImpl gui, Component parent) {
        this.gui = gui;
        this.parent = parent;
    }

    public final void actionPerformed(ActionEvent e) {
        if (LicenseManager.getInstance().hasFeature(FeatureFlag.xmlReportsEnabled)) {
            if (Dialogs.askYesNo(parent, "Pentru simplitate se recomanda folosirea butonului Export Lunar ANAF de mai jos.\n"
                    + "Chiar doriti sa exportati dupa perioada ?", MessageKind.QUESTION)) {
                // This asks for a Z range, unlike XmlExportDateRangeListener, which asks for dates.
                Map result = EcrMainGuiImpl.promptZRangeMap(parent);
                // A null map from the prompt runs nothing; otherwise the map goes to runXmlReport
                // unchanged.
                if (result != null) {
                    EcrMainGuiImpl.runXmlReport(gui, result);
                }
            }
        } else {
            Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(gui), "Nu aveti acces la aceasta functie. Achizitionati un pachet superior", MessageKind.ERROR);
        }
    }
}
