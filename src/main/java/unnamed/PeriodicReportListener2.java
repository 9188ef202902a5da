/*
 * Responds to an action event. If the license has periodicReportsEnabled, it asks for a Z range
 * through promptZRangeMap and passes the returned map, with tip_raport set to SUMAR_PRINT, to
 * runPeriodicReport. Otherwise it shows an access error dialog.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class PeriodicReportListener2 implements ActionListener {
	private Component component;
	private EcrMainGuiImpl ecrGui;

	public PeriodicReportListener2(EcrMainGuiImpl ecr, Component component) {
		this.ecrGui = ecr;
		this.component = component;
	}

	@Override
	public final void actionPerformed(ActionEvent anActionEvent) {
		if (LicenseManager.getInstance().hasFeature(FeatureFlag.periodicReportsEnabled)) {
			Map runParameters = EcrMainGuiImpl.promptZRangeMap(this.component);

			// A null result from the prompt runs no report.
			if (runParameters != null) {
				runParameters.put("tip_raport", ReportType2.SUMAR_PRINT);
				EcrMainGuiImpl.runPeriodicReport(this.ecrGui, runParameters);
			}
		} else {
			Dialogs.showErrorMessage(EcrMainGuiImpl.getDialogParent(this.ecrGui), "Nu aveti acces la aceasta functie. Achizitionati un pachet superior", MessageKind.ERROR);
		}
	}
}
