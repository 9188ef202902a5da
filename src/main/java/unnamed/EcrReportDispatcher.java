/*
 * Routes printer events to the user display and to the receipt writers of the Generic object.
 * Messages and questions reach the display only when Generic's errorNotifications flag is set.
 * Receipt events go to every writer and can update the last receipt in AppState. X and Z reports
 * are formatted as key=value lines and written to the files each writer has chosen.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import ro.ixsanix.ecr.datecsgen4.DisplayTypeInterface;
import ro.ixsanix.ecr.datecsgen4.Generic;

public final class EcrReportDispatcher {

	private DisplayTypeInterface display;
	private Generic generic;

	public final void showMessage(String s) {
		// Messages are shown only with errorNotifications on and are otherwise dropped.
		if (generic.errorNotifications) {
			display.showTextToUserAndWait(s, MessageKind.NOTICE);
		}
	}

	public final boolean askUserConfirm(String s) {
		if (generic.errorNotifications) {
			return display.askTextToUserAndWait(s, MessageKind.QUESTION);
		}
		// With errorNotifications off, every question counts as confirmed.
		return true;
	}

	public final void notifyOperation(int receiptNumber, int zNumber, String orderKey, boolean last, int receiptInZ) {
		for (ReceiptWriter writer : generic.listeners) {
			writer.writeReceipt(receiptNumber, zNumber, orderKey, last, receiptInZ);
		}
		// The last receipt is recorded only when both receipt and Z number are non-negative.
		// Callers passing -1 skip it.
		if (receiptNumber >= 0 && zNumber >= 0) {
			AppState.getInstance().setLastReceipt(zNumber, receiptInZ);
		}
	}

	/**
	 * For each writer, builds the report text again and writes it as X.txt or Z.txt to the
	 * writer's output directory, to the application directory, or to both. Without the
	 * valoareZCurentEnabled feature, the text is a fixed notice. With the feature, content is
	 * filled in only when invoiceNumber is null and invoiceSumm is set; otherwise an empty file is
	 * written. A report with a null zNumber writes nothing.
	 */
	public final void writeZReport(ReportResponse report) {
		for (ReceiptWriter writer : generic.listeners) {
			if (report.zNumber != null) {
				String reportType = report.xReport ? "X" : "Z";
				String result = "";
				if (LicenseManager.getInstance().hasFeature(FeatureFlag.valoareZCurentEnabled)) {
					if (report.invoiceNumber == null && report.invoiceSumm != null) {
						String date = writer.dateFormat.format(new Date());
						String time = writer.timeFormat.format(new Date());
						result += "zNo=" + report.zNumber + "\r\n";
						result += "Date=" + date + "\r\n";
						result += "Time=" + time + "\r\n";
						result += "InvoiceSumm=" + ArgParser.formatAmount(report.invoiceSumm) + "\r\n";
						result += "InvoiceVAT=" + ArgParser.formatAmount(report.invoiceVat) + "\r\n";
						Map<Integer, Double> tvaMapping = AppState.getInstance().tvaMapping;
						if (tvaMapping != null) {
							Map<Character, Double> vatSummaries = report.vatSummaries;
							// VAT codes that have no known rate are skipped. For example, 'B' with
							// a rate of 9.0 at position 2 adds a TotalSummVAT_ line keyed by the
							// formatted 9.0 and holding the formatted total for 'B'.
							for (Character vatCode : vatSummaries.keySet()) {
								Character key = vatCode;
								Double rate;
								// VAT letters A, B, C... map to printer positions 1, 2, 3...
								if ((rate = tvaMapping.get(key - 'A' + 1)) != null) {
									result += "TotalSummVAT_" + ArgParser.formatAmount(rate) + "=" + ArgParser
											.formatAmount(vatSummaries.get(key)) + "\r\n";
								}
							}
						}
						result += "TotalSummVAT_Extempt=" + ArgParser.formatAmount(report.exemptSumm) + "\r\n";
					}
				} else {
					result = "Nu aveti acces la aceasta functie. Achizitionati un pachet superior";
				}
				if (writer.writeToDirectory) {
					try {
						FileUtils2.writeFile(writer.outputDirectory.getAbsolutePath() + File.separator + reportType + ".txt", result);
					} catch (IOException io) {
						AppLogger.error(ReceiptPrinter2.class.getName(), io);
					}
				}
				if (writer.writeToSourceFile) {
					String folder = FileUtils2.getAppDir().getAbsolutePath();
					String path = folder + File.separator + reportType + ".txt";
					try {
						FileUtils2.writeFile(path, result);
					} catch (IOException io) {
						AppLogger.error(writer, io);
					}
				}
			}
		}
	}

	public EcrReportDispatcher(Generic generic, DisplayTypeInterface display) {
		this.generic = generic;
		this.display = display;
	}
}
