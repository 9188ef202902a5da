/*
 * Gated on xmlReportsEnabled, it shows a yes/no prompt that recommends the monthly export instead.
 * It then asks for a date range and passes the resulting map to EcrMainGuiImpl.runXmlReport.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import ro.ixsanix.ecr.EcrMainGuiImpl;

/**
 * Exports XML for a date range. It uses the same feature gate and confirmation as
 * XmlExportZRangeListener, which asks for a Z range instead.
 */
public final class XmlExportDateRangeListener implements ActionListener {

    private Component parent;
    private EcrMainGuiImpl gui;

    public XmlExportDateRangeListener(EcrMainGuiImpl gui, Component parent) {
        this.gui = gui;
        this.parent = parent;
    }

    public final void actionPerformed(ActionEvent e) {
        if (LicenseManager.getInstance().hasFeature(FeatureFlag.xmlReportsEnabled)) {
            if (Dialogs.askYesNo(parent, "Pentru simplitate se recomanda folosirea butonului Export Lunar ANAF de mai jos.\n"
                    + "Chiar doriti sa exportati dupa perioada ?", MessageKind.QUESTION)) {
                Map result = EcrMainGuiImpl.promptDateRange(parent);
                // A no answer or a null range stops the action. The map goes to runXmlReport
                // unchanged, unlike SummaryReportListener, which adds a report type first.
                if (result != null) {
                    EcrMainGuiImpl.runXmlReport(gui, result);
                }
            }
        } else {
            Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(gui), "Nu aveti acces la aceasta functie. Achizitionati un pachet superior", MessageKind.ERROR);
        }
    }
}
