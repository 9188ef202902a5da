/*
 * Runs the license lifecycle on its own thread as a state machine. run() feeds each returned
 * ProcessState back into doRun(), which first looks for an already loaded license. Without one it
 * tries a paid download from the configured URI pattern, then from the paid request file, and
 * finally asks for a trial and waits for it. Once a license is loaded, activateLicense reports it
 * and the worker stays in MAIN_LOOP, which warns about expiry and, while no paid license is
 * loaded, tries to fetch and install one. The state field is shared: installLicense sets it
 * directly, and doRun returns it whenever a case breaks instead of returning, so a paid install
 * made inside MAIN_LOOP leads to PAID_LICENSE_LOADED on the next step.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;

public final class LicenseWorker extends Thread {

	private MessageDispatcher display;
	/**
	 * MessageFormat pattern whose {0} is filled with the fiscal number and {1} with the CIF; a
	 * blank value disables the URI download.
	 */
	private String licenseUri;
	private Verifier requester;
	private PropertyStore ecrSender;

	/**
	 * Holds the current step for run() and doubles as the fallback return value of doRun, and
	 * installLicense overwrites it on a successful install.
	 */
	private ProcessState state;

	public LicenseWorker(String licenseUri, MessageDispatcher display, PropertyStore ecrSender, Verifier requester) {
		this.requester = requester;
		this.licenseUri = licenseUri;
		this.display = display;
		this.ecrSender = ecrSender;
	}

	@Override
	public final void run() {
		state = ProcessState.ECR_NOT_DETECTED;
		while (true) {
			try {
				// If doRun throws, the state is left unchanged and the sleep is skipped, so the
				// same step is retried at once.
				state = doRun(state);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			} catch (Exception ex) {
				AppLogger.error(this, ex);
			}
		}
	}

	private ProcessState doRun(ProcessState state) throws IOException {
		switch (state) {
		case ECR_NOT_DETECTED:
			// While the application is not enabled, the case breaks and doRun returns the
			// unchanged field, so the worker polls this check every 100 ms.
			if (AppState.getInstance().enabled) {
				LicenseState license = LicenseManager.getInstance().license;
				if (license == null){
					return ProcessState.TRY_DOWNLOAD_PAID_FROM_URI;
				}
				// A loaded license skips all downloads; its pending request file is removed so it
				// is not acted on again later.
				switch (license.licenseKind) {
				case paid:
					// stergem fisierul de cerere pentru licenta platita, daca
					// exista
					File f = new File("licenserequest_fiscalwire_paid.txt");
					if (f.exists()) {
						f.delete();
					}
					return ProcessState.PAID_LICENSE_LOADED;
				case trial:
					f = new File("licenserequest_fiscalwire_trial.txt");
					if (f.exists()) {
						f.delete();
					}
					return ProcessState.TRIAL_LICENSE_LOADED;
				default:
					return ProcessState.TRY_DOWNLOAD_PAID_FROM_URI;
				}
			}
			break;
		case TRY_DOWNLOAD_PAID_FROM_URI:
			// The URI is built from the configured pattern and the file is downloaded straight
			// into the licenses folder.
			if (downloadLicenseFromUri(licenseUri, "licenses", new StringBuffer())) {
				finishLicenseLoad();
				return ProcessState.PAID_LICENSE_LOADED;
			}
			return ProcessState.TRY_DOWNLOAD_PAID_FROM_MEMSHARE;
		case TRY_DOWNLOAD_PAID_FROM_MEMSHARE:
			StringBuffer buffer = new StringBuffer();
			File req9 = new File("licenserequest_fiscalwire_paid.txt");
			if (downloadLicenseFromNode(req9, buffer, "licenses")) {
				finishLicenseLoad();
				return ProcessState.PAID_LICENSE_LOADED;
			}
			return ProcessState.NEED_TRIAL;
		case NEED_TRIAL:
			display.show("Afisez dialog licenta TRIAL", MessageLevel2.INFO);
			AppLogger.info(this, "DIALOG CERERE LICENTA NOUA ( trial ) . ");
			// A true result means the trial request was made and the worker waits for it; false
			// leads to the 30 second retry loop starting again at the URI download.
			if (requester.verify(LicenseOperation.trial, AppState.getInstance().fiscalNumber, AppState.getCif())) {
				return ProcessState.TRIAL_REQUESTED;
			}
			return ProcessState.ECR_DETECTED_BUT_NO_LICENSE;

		case TRIAL_REQUESTED:
			// Blocks until the trial request file appears, then makes up to 30 attempts; only
			// after all of them fail does the program exit.
			if (waitForTrialDownload("licenserequest_fiscalwire_trial.txt")) {
				return ProcessState.TRIAL_DOWNLOADED;
			}
			String abortMsg = ("Nu am putut descarca licenta TRIAL. RENUNT  !!! Consultati distribuitorul dvs. / suportul tehnic . Programul se va inchide !");
			display.error(abortMsg);
			display.info(abortMsg);
			CommonUtils.exit();
			break;
		case TRIAL_DOWNLOADED:
			display.error("Asteptati reponirea comunicatiei ( max 30 secunde ) sau reporniti FiscalWire! ");
			MessageDispatcher.waitAndClose();
			display.gui.verify(LicenseOperation.newLicenseAfterTrialBackgroud, LicenseManager.getInstance().serialNumber,
					LicenseManager.getInstance().cui);
			display.error("Puteti face comanda online chiar acum, din browserul deschis de FiscalWire !");
			return ProcessState.TRIAL_LICENSE_LOADED;
		case TRIAL_LICENSE_LOADED:
			activateLicense("TRIAL");
			return ProcessState.MAIN_LOOP;
		case PAID_LICENSE_LOADED:
			activateLicense("PAID");
			return ProcessState.MAIN_LOOP;
		case ECR_DETECTED_BUT_NO_LICENSE:
			// make sure we come back to top e.g. TRY_DOWNLOAD_PAID_FROM_URI
			this.state = ProcessState.TRY_DOWNLOAD_PAID_FROM_URI;
			display.error("Nici o licenta disponibila ! Voi relua procesul in 30 secunde !");
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e) {
			}
			return ProcessState.TRY_DOWNLOAD_PAID_FROM_URI;
		case MAIN_LOOP:
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
			}

			LicenseState license = LicenseManager.getInstance().license;
			LicenseState current = license;
			// license and current are the same object, and the switch below reads its expiryStatus
			// after this call.
			LicenseManager.computeExpiry(license, license.expiryDate);
			File req = new File("licenserequest_fiscalwire_paid.txt");
			boolean isTrial = false;
			// The trial flag picks the wording of the messages and decides whether the expiry
			// cases ask for an extension.
			if (current.licenseKind == LicenseKind.trial) {
				isTrial = true;
			}
			switch (current.expiryStatus) {
			case expiredAlready:
				String reason = "";
				String resp_ = "Contactati servisantul sau suportul tehnic !!! Date contact pe ecran in sectiunea \"Despre\"";
				if (isTrial) {
					reason = "ACHIZITIONATA LICENTA PLATITA, licenta TRIAL a expirat";
				} else {
					reason = "prelungita licenta , cea actuala a expirat";
				}
				String warningMsg = "ATENTIE !!!! Trebuie " + reason + " !!! " + resp_;
				display.error(warningMsg);
				display.info(warningMsg);
				if (!isTrial)
					display.gui.verify(LicenseOperation.extend, LicenseManager.getInstance().serialNumber, LicenseManager.getInstance().cui);
				break;
			case expireSoonMustNotify:
				reason = "";
				resp_ = "Contactati servisantul sau suportul tehnic !!! Date contact pe ecran in sectiunea \"Despre\"";
				if (isTrial) {
					reason = "ACHIZITIONATA LICENTA PLATITA, licenta TRIAL incarcata acum va expira la " + DateFormats.dateFormat.format(current.expiryDate);
				} else {
					reason = "prelungita licenta , cea actuala va expira la " + DateFormats.dateFormat.format(current.expiryDate);
				}
				warningMsg = "ATENTIE !!!! Trebuie " + reason + " !!! " + resp_;
				display.error(warningMsg);
				display.info(warningMsg);
				// a paid license that expires soon goes on to the extension request check
				if (isTrial)
					break;
			case expireSoonMustExtend:
				// An existing paid request file means an extension was already requested, so only
				// its number is shown; otherwise a background extension request is started.
				if (req.exists()) {

					try {
						AttributeValue val = LicenseRequests.readLicenseFile(req);
						warningMsg = "Cererea de prelungire a licentei exista deja , cu numarul " + val.timestamp
								+ ", se astepta aprobarea ei. Apoi, licenta va fi incarcata automat !! ";
						display.error(warningMsg);

					} catch (IOException e) {
						AppLogger.error(display, e);
					}

				} else
					display.gui.verify(LicenseOperation.extendBackground, LicenseManager.getInstance().serialNumber,
							LicenseManager.getInstance().cui);
				break;
			default:
				break;
			}

			// verifica si descarca licenta platita
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
			}

			// check whether we must download a new license
			license = LicenseManager.getInstance().license;
			// Only a missing or non-paid license is replaced here, so a loaded paid license is
			// never overwritten by this loop.
			if (license == null || (license != null && license.licenseKind != LicenseKind.paid)) {

				StringBuffer message = new StringBuffer();
				if (downloadLicenseFromUri(licenseUri, "tmp", message)) {
					// The file name is taken from the last slash of the built URI and keeps that
					// slash, e.g. a URI ending in /F1_C1.lic gives tmp plus the separator plus
					// /F1_C1.lic; a URI with no slash after index 0 is not installed.
					int slashIndex = message.lastIndexOf("/");
					if (slashIndex > 0) {
						String fileName = message.substring(slashIndex);
						installLicense(license, "tmp" + File.separator + fileName);
					}

				} else {
					StringBuffer downloaded = new StringBuffer();
					if (downloadLicenseFromNode(req, downloaded, "tmp")) {
						installLicense(license, downloaded.toString());
					}

				}
			}

			// we are in MAIN LOOP
			try {
				// 3600000 ms is one hour, so this waits 21,600,000 ms (six hours) before the next
				// cycle; the product still fits in an int.
				Thread.sleep(3600000 * 6);
			} catch (InterruptedException e) {
			}
			break;
		default:
			break;
		}

		return this.state;
	}

	private void installLicense(LicenseState license, String string) throws IOException {
		// With no current license, the baseline is the present moment and -1 days, so any file
		// that has not expired and has a non-negative daysLeft passes the two comparisons below.
		Date d0 = license != null ? license.expiryDate : new Date();
		int k0 = license != null ? license.daysLeft : -1;
		// scan newly downloaded file
		license = LicenseManager.getInstance().readLicense(string, AppState.getInstance().fiscalNumber, AppState.getCif());
		// Every check runs, so each failing rule shows its own message; any one of them stops the
		// install. For example, a new expiry earlier than the loaded one is refused.
		boolean isOk = true;
		if (license.active) {
			isOk = false;
			display.error("Licenta PAID " + string + " este pentru alt echipament ! Contactati suportul tehnic !");
		}
		if (license.extendable) {
			isOk = false;
			display.error("Licenta PAID " + string + " este invalida ! Contactati suportul tehnic !");
		}
		if (license.isExpired()) {
			isOk = false;
			display.error("Licenta PAID " + string + " este expirata ! Contactati suportul tehnic !");
		}
		if (!license.extendable && license.expiryDate.before(d0)) {
			isOk = false;
			display.error("Licenta PAID " + string + " expira mai curand decat licenta incarcata ! Contactati suportul tehnic !");
		}
		if (license.daysLeft < k0) {
			isOk = false;
			display.error("Licenta PAID " + string + " are o secventa mai mica decat licenta incarcata ! Contactati suportul tehnic !");
		}
		if (isOk) {

			// On success the file is moved into licenses and state is set so the next step
			// reactivates the license as PAID.
			FileUtils2.moveFile(new File(string), new File("licenses"));
			finishLicenseLoad();
			state = ProcessState.PAID_LICENSE_LOADED;
		}
		// The downloaded path is deleted in all cases, so a rejected file does not stay in the
		// temporary folder.
		File f = new File(string);
		f.delete();

	}

	/**
	 * Downloaded paid license .
	 */
	private void finishLicenseLoad() {
		display.error("Licenta PLATITA descarcata . Asteptati reponirea comunicatiei ( max 30 secunde ) sau reporniti FiscalWire");
		// get licensestate and move trial license
		LicenseState license = LicenseManager.getInstance().license;
		// A loaded license with zero days left has its file, named by message, moved into
		// licenses/trial so the new paid file is the one found there.
		if (license != null && license.daysLeft == 0) {
			File desFolder = new File("licenses" + File.separator + "trial");
			FileUtils2.moveFile(new File(license.message), desFolder);
			String msg = "Licenta trial (" + license.message + ") mutata in " + desFolder.getAbsolutePath();
			display.warning(msg);
		}
		MessageDispatcher.waitAndClose();
	}

	private void activateLicense(String string) {
		LicenseState license = LicenseManager.getInstance().license;
		// Dereferences the loaded license without a null check, so it must only run after a
		// license has been loaded.
		display.show("Am incarcat fisierul de licenta " + license.message, MessageLevel2.INFO);
		display.show("FiscalWire e pregatit de vanzare !! ", MessageLevel2.ERROR);
		Edition edition = LicenseManager.getInstance().licenseType;
		String msg_ = "FiscalWire by Northwind[.example] - Licenta " + string + " : " + edition.toString();
		AppLogger.info(this, msg_);
		// The same text that is logged is passed to ecrSender.remove.
		ecrSender.remove(msg_);
	}

	/**
	 * Downloads a license from a URI pattern filled with the fiscal number and
	 * the CIF.
	 * 
	 * @param license
	 *            - the URI pattern
	 * @return true if the file was downloaded
	 */
	private boolean downloadLicenseFromUri(String license, String tmpFolder, StringBuffer message) {

		boolean downloaded = false;
		if (StringUtils.isNotBlank(license)) {
			AppLogger.debug(this, "Downloading license from URI : false serie = " + AppState.getInstance().fiscalNumber + " cui = "
					+ AppState.getCif());

			// The pattern is filled positionally; for example, .../{0}_{1}.lic with fiscal number
			// F1 and CIF C1 yields .../F1_C1.lic.
			MessageFormat m = new MessageFormat(license);
			String uri = m.format(new String[] { AppState.getInstance().fiscalNumber, AppState.getCif() });
			// The built URI is appended before the download, so the caller receives it even when
			// the download fails.
			message.append(uri);
			if (FileUtils2.downloadFile(uri, tmpFolder)) {
				downloaded = true;
				AppLogger.debug(this, "Download file OK");
			} else {
				AppLogger.debug(this, "License not downloaded ");
			}

		}
		return downloaded;
	}

	/**
	 * Downloads the paid license by the DB node ID read from the request file.
	 */
	private boolean downloadLicenseFromNode(File req, StringBuffer requestPath, String tmpFolder) {
		String s = null;
		// Without a request file no download is tried, and the method falls through to the warning
		// and returns false.
		if (req.exists()) {
			try {
				AttributeValue n = LicenseRequests.readLicenseFile(req);
				AppLogger.debug(this, "Downloading file by DB node ID : " + n.timestamp + " serie = " + AppState.getInstance().fiscalNumber + " cui = "
						+ AppState.getCif());

				// download paid license from remote DB

				s = LicenseRequests.downloadLicense(n, "paid", tmpFolder);
				requestPath.append(s);
				AppLogger.debug(this, "Download file : " + s);

			} catch (IOException ex) {
				AppLogger.error(display, ex);
				display.info(ex.getMessage());
			}
		}
		if (s != null) {
			// A successful download consumes the request file, so it is not used again.
			req.delete();
			return true;
		} else {

			display.warning("Nu am putut descarca licenta definitiva. !");

			return false;
		}
	}

	/**
	 * Waits for the trial request file, then tries to download the trial
	 * license.
	 */
	private boolean waitForTrialDownload(String path) {

		File reqTrial = new File(path);
		// Polls every second with no time limit; the trial request step must create this file or
		// the worker stays here.
		while (!reqTrial.exists()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		// specificam de cate ori sa incerce sa descarce fisierul
		int attemptsLeft = 30;
		while (attemptsLeft > 0) {
			// The request file is re-read on each attempt, and it is deleted only once a license
			// path comes back.
			File f = new File(path);
			String s = null;
			try {
				s = LicenseRequests.downloadLicense(LicenseRequests.readLicenseFile(f), "trial", "licenses");
				if (s != null) {
					f.delete();
				}
			} catch (IOException e1) {
				AppLogger.error(display, e1);
				display.info(e1.getMessage());
			}
			if (s == null) {
				display.warning("Reincerc descarcarea licentei TRIAL in 10 secunde .");
				attemptsLeft--;
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}

				continue;
			} else {
				String string = ("Licenta TRIAL descarcata (" + s + " ) ");
				display.error(string);
				return true;
			}
		}
		return false;
	}

}
