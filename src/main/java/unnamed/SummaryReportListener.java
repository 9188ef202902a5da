/*
 * When the license has periodicReportsEnabled, asks for a date range and runs a periodic report on
 * it. Without the feature it shows the upgrade error.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class SummaryReportListener implements ActionListener {

    private Component parent;
    private EcrMainGuiImpl gui;

    public SummaryReportListener(EcrMainGuiImpl gui, Component parent) {
        this.gui = gui;
        this.parent = parent;
    }

    public final void actionPerformed(ActionEvent e) {
        if (LicenseManager.getInstance().hasFeature(FeatureFlag.periodicReportsEnabled)) {
            Map result = EcrMainGuiImpl.promptDateRange(parent);
            if (result != null) {
                // The range map from the prompt is reused as the report parameters, with
                // tip_raport set to SUMAR_PRINT. A null map runs nothing.
                result.put("tip_raport", ReportType2.SUMAR_PRINT);
                EcrMainGuiImpl.runPeriodicReport(gui, result);
            }
        } else {
            Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(gui), "Nu aveti acces la aceasta functie. Achizitionati un pachet superior", MessageKind.ERROR);
        }
    }
}
