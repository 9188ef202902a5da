package ro.ixsanix.ecr.optima;

import java.io.File;
import java.util.Properties;

import unnamed.EcrHandler;
import unnamed.AppLogger;

public class Generic extends EcrHandler {
	private int receiptNumber = 1;

	private String nonfiscalReceiptMask;

	@Override
	public final void printXReport() {
	}

	@Override
	public final void printZReport() {
		this.ecrThread.enqueue("15");
	}

	@Override
	public final void moveCash(double amount) {

	}

	@Override
	public final void loadProperties(Properties ecrProperties) {
		super.loadProperties(ecrProperties);
		this.nonfiscalReceiptMask = ecrProperties.getProperty("nonfiscalReceiptDestinationMask",
				this.directory + File.separator + "Online_nf_%%nrbon%%.txt");
	}

	@Override
	public final void printNonFiscalFile(String fileName) {
		// mutam
		File source = new File(fileName);

		// Builds the target name from the mask, with the receipt number in place of its marker.
		String newPath = this.nonfiscalReceiptMask.replaceAll("%%nrbon%%", "" + this.receiptNumber);
		File dest = new File(newPath);
		boolean renameDone = false;
		// The rename is tried up to 10 times. A 300 ms pause follows each failure, so up to 3 s in
		// all.
		int retry = 10;
		while (!renameDone && retry > 0) {
			renameDone = source.renameTo(dest);
			retry--;
			if (!renameDone) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
			}
		}

		// Once all retries fail, only an error is logged and the file stays where it was. A moved
		// file takes its number, so the next one gets the next number.
		if (!renameDone) {
			AppLogger.error(this, "EROARE LA MUTARE FISIER !");
		} else {
			this.receiptNumber++;
		}

	}

}
