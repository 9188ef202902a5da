/*
 * Turns printer callbacks into actions for one AbstractEcrConnection. User messages and
 * confirmations go through the owner's reportHandler, and receipt and report events go through its
 * notifyOperation and writeZReport. Clock, tax code and VAT data are stored in the shared
 * AppState. It also rewrites the speed setting in conf/ecr.properties and fills in the owner's
 * current receipt numbers when a receipt opens.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Receives printer callbacks for one connection and forwards them to its report dispatcher and to
 * the AppState singleton.
 */
final class EcrCallbackHandler implements PrinterCallback {

	private AbstractEcrConnection owner;

	EcrCallbackHandler(AbstractEcrConnection owner) {
		this.owner = owner;
	}

	@Override
	public final void saveSpeed(int speed) {
		try {
			Properties properties = new Properties();
			String path;
			try (FileInputStream in = new FileInputStream(path = "conf" + File.separator + "ecr.properties")) {
				properties.load(in);
			}
			properties.put("ecrSpeed", String.valueOf(speed));
			try (FileWriter out = new FileWriter(path)) {
				properties.store(out, "");
			}
		} catch (IOException e) {
			AppLogger.error("EcrMainGui", e);
		}
	}

	@Override
	public final void onDateTime(DateTimeResponse dateTime) {
		Date date;
		try {
			// Date and time are joined with a single space and parsed with the shared log format.
			// If parsing fails, the AppState clock is not synchronized.
			date = FiscalPrinterThread2.logDateFormat.parse(dateTime.date + " " + dateTime.time);
			AppState.getInstance().syncClock(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void showMessage(String s) {
		// Only logs the message together with the ECR id; nothing is shown to the user.
		// showWarning, by contrast, both logs the message and shows it.
		AppLogger.info(this, "ECRID " + owner.ecrId + " " + s);
	}

	@Override
	public final void showWarning(String s) {
		AppLogger.info(this, s);
		owner.reportHandler.showMessage(s);
	}

	@Override
	public final boolean confirm(String s) {
		AppLogger.info(this, s);
		return owner.reportHandler.askUserConfirm(s);
	}

	@Override
	public final void onReport(ReportResponse report) {
		owner.reportHandler.writeZReport(report);
	}

	@Override
	public final void onPrintRequest(PrintRequest request, String orderKey, boolean last) {
		System.out.println("primit " + request.code + " for orderkey : " + orderKey);
		// The Z number is -1, so no last receipt is recorded.
		owner.reportHandler.notifyOperation(request.code, -1, orderKey, last, -1);
	}

	@Override
	public final void onReceiptPrinted(String orderKey, int receiptNumber, int zNumber, boolean last, int receiptInZ) {
		System.out.println("primit " + receiptNumber + " for orderkey : " + orderKey);
		owner.reportHandler.notifyOperation(receiptNumber, zNumber, orderKey, last, receiptInZ);
	}

	@Override
	public final void onTaxCode(TextResponse text) {
		String content = text.text;
		// Keeps only the digits, so "AB 123-45" becomes "12345".
		String cif = content.replaceAll("[^\\d]", "");
		AppState.getInstance().setCif(cif);
	}

	@Override
	public final void onVatRates(VatRatesResponse clock) {
		// Only response code '0' is accepted. Any other code shows a warning and logs the code,
		// and the earlier VAT maps stay as they are.
		if (clock.code == '0') {
			AppState appState = AppState.getInstance();
			Map<Integer, Double> rates = clock.indexToRate;
			appState.tvaMapping = rates;
			// A new synchronized map that keeps insertion order replaces the previous one, so
			// positions appear in the order in which the keys of rates are iterated.
			appState.vatPositionEnabled = Collections.synchronizedMap(new LinkedHashMap<Integer, Boolean>());
			Set<Integer> set = rates.keySet();
			for (Integer position : set) {
				// 100.02 marks a disabled VAT position
				if (rates.get(position).doubleValue() == 100.02) {
					appState.vatPositionEnabled.put(position, false);
				} else {
					appState.vatPositionEnabled.put(position, true);
				}
			}
			Dialogs.writeObjectToFile(rates, "tva_mapping.bin");
			if (appState.listener != null) {
				String summary = "COTE TVA DETECTATE : ";
				Set<Integer> keys = rates.keySet();
				for (Integer position : keys) {
					Double rate = rates.get(position);
					String entry = "Poz " + position + "=" + rate;
					// Rates of 100.0, 100.01 and 100.02 are markers, and each one gets a tag in
					// the summary. For example, position 1 = 19.0 and position 2 = 100.0 give "Poz
					// 1=19.0, Poz 2=100.0 (SCUTIT TVA)".
					if (rate.doubleValue() == 100.0) {
						entry += " (SCUTIT TVA)";
					}
					if (rate.doubleValue() == 100.01) {
						entry += " (NETAXABIL)";
					}
					if (rate.doubleValue() == 100.02) {
						entry += " (DEZACTIVATA)";
					}
					summary += entry + ", ";
				}
				// Removes the trailing ", ". If the rate map is empty, this cuts the last two
				// characters of the prefix instead.
				summary = summary.substring(0, summary.length() - 2);
				appState.listener.info(summary);
			}
			AppState.getInstance().rateMap = clock.rateToIndex;
			return;
		}
		showWarning("Eroare la citire cote TVA. Se recomanda repornirea FiscalWire si verificarea echipamentului fiscal !");
		owner.logLine("Error " + clock.code + " at tva reading !");
	}

	@Override
	public final void onReceiptOpened(TotalResponse2 response) {
		// Numbers are copied only while a receipt is being built and the printer reports error
		// code "0". total becomes the fiscal receipt number, sequence becomes the Z number, and
		// number becomes the receipt's position within that Z.
		if (owner.currentReceipt != null && response.errorCode.equals("0")) {
			owner.currentReceipt.setNrBonFiscal(response.total);
			owner.currentReceipt.setNrZ(response.sequence);
			owner.currentReceipt.setNrBonWithinCurrentZ(response.number);
		}
	}

	@Override
	public final void refresh() {
		// Only calls AppState.getInstance() and discards the result.
		AppState.getInstance();
	}

	@Override
	public final void showError(String message) {
		showMessage(message);
		AppState appState = AppState.getInstance();
		// The message goes to the local log first, then to the daemon at INFO level.
		// Without a listener there is no daemon to tell yet.
		if (appState.listener == null) {
			return;
		}
		ro.ixsanix.ecr.EcrMainDaemon daemon = appState.listener.daemon;
		daemon.logDeviceEvent(message, MessageLevel2.INFO);
	}

}
