/*
 * Drives a fiscal printer over a byte stream as a single worker thread. run loops through a
 * PrinterState machine that connects, drains stale input, probes the device and recovers
 * interrupted receipts; in READY it takes ReceiptJob entries from receiptQueue and sends their
 * commands one by one. Every exchange goes through sendCommand, which frames a command with a
 * rolling sequence number in writeCommand and parses the reply frame in readResponse. It turns
 * device errors into a PrinterStateException that carries the next state, and passes any other
 * correct reply to the command's handler. handleReply runs a multi-step XML report download: it
 * puts follow-up requests at the head of pendingCommands, rebuilds each file from base64 chunks
 * and queues one job per listed file; once no file is expected it writes the parameters, may
 * upload a zip and hands files to background sync tasks.
 */
package unnamed;

import org.apache.commons.io.IOUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.internet.MimeUtility;

import lombok.SneakyThrows;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Subclasses implement connect and the other abstract members; all protocol, state and queue
 * handling here reads and writes the public input and output streams.
 */
public abstract class FiscalPrinterThread2 extends Thread {
	
	/**
	 * Runs until stopThread clears running; each pass handles the current state once, and an
	 * exception thrown from any state picks the state for the next pass.
	 */
	@Override
	public void run() {

		// The thread takes the subclass's device name, so the worker can be told apart per device.
		setName(getDeviceName());
		state = PrinterState.MUST_CONNECT;
		Vector notPrinted = null;

		// timeStamp marks the start of the current stretch in READY; the keepalive compares
		// against it.
		long timeStamp = System.currentTimeMillis();

		while (running) {

			// Only time spent in READY counts toward the keepalive; any pass in another state
			// restarts the count.
			if (state != PrinterState.READY) {
				timeStamp = System.currentTimeMillis();
			}
			try {

				// reconnectRequested is a public flag; consuming it here forces a full connect,
				// pipe drain and initial tests from this pass on.
				if (reconnectRequested) {
					state = PrinterState.MUST_CONNECT;
					reconnectRequested = false;
				}
				// noPaper is set by sendCommand from the latest reply and overrides whatever state
				// was chosen, so the paper warning comes first.
				if (noPaper) {
					state = PrinterState.NO_PAPER;
				}

				switch (state) {

					// The warning states each show one message and return to READY, where the
					// queue is read again.
					case NO_PAPER: {
						userInterface.showWarning("Lipsa hartie. Apasa OK dupa ce schimbi hartia si apesi C / Feed !");
						state = PrinterState.READY;
						noPaper = false;
						break;
					}

					case INVALID_FISCAL_MODE: {
						userInterface.showWarning("Comanda nu se poate executa in modul fiscal curent. Verifica \"Conexiune PC\" si APOI apasa OK !");
						state = PrinterState.READY;
						break;
					}


					case MUST_UNLOCK_MANUALLY: {
						userInterface.showWarning("Casa trebuie deblocata Manual (tasta OFF, apoi TotaL) . Bonul curent trebuie anulat. APOI Apasa OK !");
						state = PrinterState.READY;
						break;
					}


					case FISCAL_RECEIPT_COULD_NOT_BE_OPENED: {
						userInterface.showWarning("Nu am putut deschide bon fiscal . Verificati parola la utilizatorul 1 (0001). APOI Apasa OK !");
						state = PrinterState.READY;
						break;
					}

					// errorMessages was filled by handleReply before it threw; clearing it keeps
					// the next error from repeating this text.
					case SHOW_ERROR_TO_USER_WITH_RETRY: {
						userInterface.showWarning(errorMessages.toString());
						errorMessages.setLength(0);
						state = PrinterState.READY;
						break;
					}

					case SHOW_ERROR_TO_USER_AND_CANCEL_BON: {
						userInterface.showWarning(errorMessages.toString());
						errorMessages.setLength(0);
						// Integer.MAX_VALUE makes hasErrors true for this job, so the next time it
						// is handled it is completed as a SYNTAX ERROR instead of being executed
						// again.
						currentReceipt.setErrorCount(Integer.MAX_VALUE);
						state = PrinterState.READY;
						break;
					}

					case MUST_CONNECT: {

						// connect is the subclass's transport setup; setConnected only logs the
						// result and refreshes the interface.
						boolean connected = connect();

						setConnected(connected);

						if (!connected) {
							userInterface
								.showWarning("CONFIGURARE ERONATA PORT SAU PORT INDISPONIBIL ! Remediati si apasati OK ! Reincerc in 20 secunde !");
							state = PrinterState.MUST_CONNECT;
							try {
								// Connection attempts repeat every 20 000 ms; running is checked
								// again after the pause, so stopThread takes effect within one
								// pause.
								sleep(20000);
							} catch (InterruptedException als) {
							}
						} else {
							// Stale bytes from before the connection are drained first, so the
							// first reply read belongs to the first command sent.
							state = PrinterState.MUST_CLEAN_PIPE;
							
							logLine("Connected !");
							// retriesLeft restarts at DEFAULT_RETRY_COUNT after each successful
							// connect.
							retriesLeft = DEFAULT_RETRY_COUNT;
						}

						break;
					}

					case MUST_CLEAN_PIPE: {
						boolean isClean = cleanPipe();
						// A failure while draining means the stream itself failed, so the loop
						// goes back to connecting.
						state = isClean ? PrinterState.INITIAL_TESTS : PrinterState.MUST_CONNECT;
						break;
					}


					case INITIAL_TESTS: {


						// Commands left from an interrupted job are discarded; the probes below go
						// straight through sendCommand and do not use pendingCommands.
						pendingCommands.clear();

						// Any probe can throw PrinterStateException, which skips the remaining
						// probes and applies the state chosen by sendCommand.
						sendCommand(new EmptyCommand(), new EmptyCommandHandler(this));

						sendCommand(new EmptyCommand2(), new EmptyCommand2Handler(this));
						sendCommand(new DiagnosticCommand(), new DiagnosticHandler(this));
						sendCommand(new StatusCommand2(), new DateTimeHandler(this));

						sendCommand(new MainInterfaceTypeParam(null), new ConnectionTypeHandler(this));
						// Cleared so that only a code read during the baud-rate query below can
						// start a speed change.
						currentSpeedCode = null;
						sendCommand(new FpComBaudRateParam(null), new CurrentSpeedHandler(this));
						// speedCodeMap maps the device's current speed code to the wanted one; no
						// map, no reading or no entry leaves the speed unchanged.
						if (currentSpeedCode != null && speedCodeMap != null) {
							String newSpeedCode = speedCodeMap.get(currentSpeedCode);
							if (newSpeedCode != null) {
								sendCommand(new FpComBaudRateParam(newSpeedCode), new SpeedChangeHandler(this, newSpeedCode));
							}
						}

						// needsRecovery is set by sendCommand when a reply reports an open fiscal
						// receipt; a currentReceipt still set means a job was interrupted and also
						// needs recovery.
						state = (needsRecovery || currentReceipt != null) ? PrinterState.RECOVERY : PrinterState.READY;
						break;
					}

					case RECOVERY: {

						recoveryFromError();
						state = PrinterState.READY;

						break;
					}

					case SYNTAX_ERROR : {
						// Both branches go to RECOVERY; only a job marked with errors is completed
						// and dropped first, and one without errors stays current for recovery.
						if (currentReceipt != null) {
							if (hasErrors(currentReceipt)) {
								completeReceipt(currentReceipt, "SYNTAX ERROR", true);
								currentReceipt = null;

								state = PrinterState.RECOVERY;
							} else {
								state = PrinterState.RECOVERY;
							}
						} else {
							// nothing to recover, e.g. after a keepalive or an initial test
							state = PrinterState.READY;
						}
						break;
					}

					case PLATI_NOTPRINTED: {
						logLine("Plati netiparite : ");
						// notPrinted holds the command list from the last PrinterStateException
						// caught below; its commands are only logged, and SYNTAX_ERROR then
						// decides what happens to the job.
						if (notPrinted != null) {
							userInterface
								.showWarning("Bonul curent are erori de sintaxa ( probabil cod tip plata gresit ) si va fi anulat . Pentru detalii consultati logul. Apasa OK pentru continuare !");
							// The raw Vector holds the Command2 entries that executeReceipt
							// attached to the exception.
							for (Command2 command : (Vector<Command2>) notPrinted) {
								logLine("Comanda neexecutata de EF : " + command.toString());
							}
						}
						state = PrinterState.SYNTAX_ERROR;
						break;
					}

					case SALES_NOTPRINTED: {
						logLine("Produse netiparite : ");
						if (notPrinted != null) {
							userInterface
								.showWarning("Bonul curent are erori de sintaxa ( probabil cod tva gresit ) si va fi anulat . Pentru detalii consultati logul. Apasa OK pentru continuare !");
							for (Command2 command : (Vector<Command2>) notPrinted) {
								logLine("Comanda neexecutata de EF : " + command.toString());
							}
						}
						state = PrinterState.SYNTAX_ERROR;
						break;
					}

					case Z_REPORT_REQUIRED: {

						// With autoZReport the Z command (InitialTestsRequest, the same command
						// createZReport queues) is sent at once, outside the queue; sendCommand
						// ignores the 24h error for this command, so the send cannot lead back
						// here.
						if (autoZReport) {
							userInterface.showWarning("Depasire 24h de la ultimul raport Z . Voi efectua automat raportul Z ! Verifica hartia si apoi apasa OK ");

							sendCommand(new InitialTestsRequest(), new ReportHandler(this));

							state = PrinterState.READY;
						} else {
							state = PrinterState.READY;
							// zReportWarned limits the manual warning to one; sendCommand clears
							// it when an error reply arrives without the 24h message, and until
							// then later passes only pause 100 ms.
							if (!zReportWarned) {
								userInterface.showWarning("Depasire 24h de la ultimul raport Z . Efectuati Z manual sau din programul de vanzare ! ");
								zReportWarned = true;
							} else {
								try {
									sleep(100);
								} catch (InterruptedException as) {
								}
							}
						}

						break;
					}

					case CONNECTION_LOST: {

						logLine(" > CONNECTION LOST ");

						// Example with DEFAULT_RETRY_COUNT 1: a loss after a fresh connect brings
						// retriesLeft to 0 and only logs a silent reconnect; reaching -1 shows the
						// warning to the user.
						retriesLeft--;
						if (retriesLeft < 0) {
							userInterface.showWarning("Casa de marcat NECONECTATA sau INCORECT CONFIGURATA sau NU E IN MOD CONEXIUNE PC ! Remediati si apasati OK !");
						} else {
							userInterface.showMessage("Silent reconnect , retries left before message to user : " + retriesLeft);
						}

						state = PrinterState.MUST_CONNECT;
						break;
					}

					case READY: { // starea normala

						// Without the printBonFiscal feature the loop only idles in 100 ms steps
						// and never reads the queue.
						if (LicenseManager.getInstance().hasFeature(FeatureFlag.printBonFiscal)) {
							if (needsRecovery) {
								state = PrinterState.RECOVERY;
								// Cleared before RECOVERY; sendCommand sets it again whenever a
								// reply still shows an open receipt.
								needsRecovery = false;
								break;
							} else if (receiptQueue.getQueBoonSize() > 0) {

								// The job stays in receiptQueue while it runs; completeReceipt
								// removes it later.
								currentReceipt = (ReceiptJob) receiptQueue.getBon();

								// A job already marked with errors is not executed at all and goes
								// straight to completion as a syntax error.
								boolean executed = (!hasErrors(currentReceipt) && executeReceipt(currentReceipt));

								if (executed) {
									completeReceipt(currentReceipt, "Printed OK", false);
									currentReceipt = null;
								} else {
									// A job that failed without errors stays as currentReceipt, so
									// RECOVERY and INITIAL_TESTS treat it as in flight.
									if (hasErrors(currentReceipt)) {
										completeReceipt(currentReceipt, "SYNTAX ERROR", true);
										currentReceipt = null;
									}

									state = PrinterState.RECOVERY;
								}
							} else if (pendingCommands.size() == 0) {
								try {
									sleep(100);
								} catch (InterruptedException as) {
								}

								// Keepalive: after DEFAULT_KEEPALIVE_INTERVAL_MS (60 000 ms) idle
								// in READY, the date and time are read.
								if (timeStamp + DEFAULT_KEEPALIVE_INTERVAL_MS < System.currentTimeMillis()) {

									userInterface.showMessage("KeepAlive with reading date");

									try {
										sendCommand(new StatusCommand2(), new NoOpHandler(this));
									} catch (PrinterStateException pse) {

										pse.printStackTrace();

										// Rewriting CONNECTION_LOST to MUST_CONNECT makes the
										// outer catch reconnect directly, skipping the
										// CONNECTION_LOST state and its retry counter.
										if (pse.getNewState() == PrinterState.CONNECTION_LOST) {
											pse.setNewState(PrinterState.MUST_CONNECT);
										}
										userInterface.showMessage("Trying to reconnect because connection lost in KeepAlive");
										// Rethrown to the outer catch, which applies the new
										// state.
										throw pse;
									}

									// Reset after a successful read, so the next keepalive is
									// another full interval away.
									timeStamp = System.currentTimeMillis();
								}
							}
							break;
						} else {
							try {
								sleep(100);
							} catch (InterruptedException as) {
							}
						}
						break;
					}
					default: {
					}
				}
			} catch (PrinterStateException pse) {

				pse.printStackTrace();

				// Each protocol outcome that changes the flow arrives here as a
				// PrinterStateException carrying the next state; notPrinted keeps its command list
				// for the NOTPRINTED states on the next pass.
				state = pse.getNewState();
				notPrinted = pse.getNotPrintedCommands();
			} catch (IOException e) {
				e.printStackTrace();
				// Any I/O failure is treated as a lost transport and goes straight to
				// reconnecting.
				state = PrinterState.MUST_CONNECT;
			}
		}

	}

	/**
	 * Decides how to leave an interrupted job. When hasOpenReceipt captured a reply, a current job
	 * that is not a Report is completed without error and dropped, while report jobs stay current.
	 * Otherwise a CancelReceiptCommand is sent, and an empty reply ends in the manual unlock
	 * state.
	 */
	private void recoveryFromError() throws PrinterStateException, IOException {

		StringBuffer content = new StringBuffer();

		if (hasOpenReceipt()) {
			if (currentReceipt != null) {
				if (!currentReceipt.getRole().equals("Report")) {
					logLine("ForceCloseFiscalReceipt OK - Removing Bon from Queue");
					completeReceipt(currentReceipt, "ForceCloseFiscalReceipt OK - Removing Bon from Queue", false);
					currentReceipt = null;
				}
			} else {
				logLine("ForceCloseFiscalReceipt OK - currentBon is null or reallyThereIsAnOpenReceipt=false ");
			}
			logLine("ForceCloseFiscalReceipt OK - Exit recoveryFromError()");
		} else {
			try {
				// content is filled by CancelReceiptHandler; its length is the only success signal
				// checked below.
				sendCommand(new CancelReceiptCommand(), new CancelReceiptHandler(this, content));
			} catch (PrinterStateException | IOException e) {
				// With no current job the failure is swallowed and content stays empty, so
				// MUST_UNLOCK_MANUALLY is thrown below instead.
				if (currentReceipt != null) {
					// the receipt is dropped only when the connection itself has to be rebuilt
					if (e instanceof PrinterStateException) {
						switch (((PrinterStateException) e).getNewState()) {
							case MUST_CONNECT:
							case MUST_CLEAN_PIPE:
							case CONNECTION_LOST:
								currentReceipt = null;
								break;
							default:
								break;
						}
					} else if (e instanceof IOException) {
						currentReceipt = null;
					}
					// Rethrown in every case; for other states the job stays current for the next
					// recovery.
					throw e;
				}
			}

			// Empty content after the cancel, because the handler stored nothing or because the
			// send failed with no current job, leads to the manual unlock warning.
			if (content.length() == 0) {
				throw new PrinterStateException(PrinterState.MUST_UNLOCK_MANUALLY);
			}
		}
	}

	/**
	 * Removes a finished job from the queue. On success it also queues a duplicate when requested
	 * and reports the print. The job is still queued while onReceiptPrinted runs, so a size of 1 or less
	 * means it was the last one.
	 */
	private void completeReceipt(ReceiptJob bonComenzi, String reason, boolean error) {

		// Both numbers are read first because the duplicate job and the printed callback both use
		// them.
		int zNr = bonComenzi.getNrZ();
		int nrBon = bonComenzi.getNrBonFiscal();
		if (!error) {
			if (bonComenzi != null) {

				int nrBonIntern = bonComenzi.getNrBonWithinCurrentZ();
				if (bonComenzi.isNeedsCopy()) {

					String role = "Comanda";

					// The duplicate job holds only a DocumentNumberCommand built from this job's Z
					// number and its internal and fiscal receipt numbers, flagged as last.
					ReceiptJob job = new ReceiptJob("Duplicat" + "DinJE" + "_" + new Date(), role);

					DocumentNumberCommand docNr = new DocumentNumberCommand(zNr, nrBonIntern, 0, nrBon);
					docNr.setLast(true);
					job.addCommand(docNr);
					receiptQueue.addBon(job);
				}

				userInterface.onReceiptPrinted(bonComenzi.getKey(), nrBon, zNr, receiptQueue.getQueBoonSize() <= 1, nrBonIntern);
			}
		}

		if (bonComenzi != null) {
			// Removal happens on success and on error alike, so a completed job is not picked up
			// again.
			receiptQueue.removeBon(bonComenzi);
		}

		logLine("Bon removed from queue : error : " + error + " reason : " + reason + " bon content follows : " + bonComenzi);
	}

	@SneakyThrows
	final boolean hasOpenReceipt() {

		StringBuffer content = new StringBuffer();
		int retryCount = 3;

		do {
			sendCommand(new CutPaperCommand(), new CloseReceiptHandler(this, content));
		} while (--retryCount > 0 && content.length() == 0);

		if (content.length() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Sends one job's commands in order through pendingCommands; it returns true when all were
	 * sent and false when a command already carries errors. The first pass numbers sale lines and
	 * payments separately and records them as not yet printed. The checks below then throw before
	 * the first payment while any sale remains, and before CutPaperCommand while any payment
	 * remains. Example: login, sale, sale, payment, cut gives the sales positions 0 and 1 and the
	 * payment position 0.
	 */
	@SneakyThrows
	private synchronized boolean executeReceipt(ReceiptJob receipt) {

		// The job's commands replace whatever was pending.
		pendingCommands.clear();
		pendingCommands.addAll(receipt.getBonVector());

		Vector<SaleLine> notPrintedSales = new Vector<SaleLine>();
		Vector<PaymentCommand2> notPrintedPayments = new Vector<PaymentCommand2>();

		int i = 0;
		int j = 0;

		for (FiscalCommand2 command : pendingCommands) {

			Command2 current = (Command2) command;

			if (current instanceof SaleLine) {
				SaleLine sale = (SaleLine) current;
				sale.setPositionForCompare(i++);
				notPrintedSales.add(sale);
			} else if (current instanceof PaymentCommand2) {
				PaymentCommand2 payment = (PaymentCommand2) current;
				payment.setPositionForCompare(j++);
				notPrintedPayments.add(payment);
			}
		}

		// Commands are taken from the head each round, so commands that handleReply inserts at
		// index 0 while this runs are sent before the rest of the job.
		while (pendingCommands.size() > 0) {

			Command2 current = (Command2) pendingCommands.remove(0);

			// A command with a raised error count, for instance from a syntax-error reply, ends
			// the run here and marks the job, so READY completes it as a syntax error.
			if (current.getErrCount() > 0) {
				receipt.increaseErrCount();
				return false;
			}

			if (current instanceof SaleLine) {

			} else if (current instanceof PaymentCommand2) {

				// Example: if only the first of two sales is still in notPrintedSales when the
				// payment comes up, the payment is not sent and SALES_NOTPRINTED carries that sale
				// for logging.
				if (notPrintedSales.size() > 0) {
					PrinterStateException pse = new PrinterStateException(PrinterState.SALES_NOTPRINTED);
					for (SaleLine saleLine : notPrintedSales) {
						pse.addNotPrintedCommand(saleLine);
					}

					receipt.increaseErrCount();

					throw pse;
				}

			} else if (current instanceof CutPaperCommand) {

				if (notPrintedPayments.size() > 0) {
					PrinterStateException pse = new PrinterStateException(PrinterState.PLATI_NOTPRINTED);
					for (PaymentCommand2 payment : notPrintedPayments) {
						pse.addNotPrintedCommand(payment);
					}
					receipt.increaseErrCount();
					throw pse;
				}
			}

			// Both tracking lists go to the handler; this method never removes entries from them,
			// so only the handler can empty them before the checks above.
			sendCommand(current, new TransactionResponseHandler(this, notPrintedPayments, notPrintedSales));

			System.out.println("Commands to execute : " + pendingCommands.size());
		}

		return true;
	}

	/**
	 * Handles one reply of the XML report exchange for command. A non-zero code is counted per
	 * command in commandErrorCounts: attempts 1 to 4 throw SHOW_ERROR_TO_USER_WITH_RETRY with the
	 * attempt number. The fifth throws SHOW_ERROR_TO_USER_AND_CANCEL_BON and, for a file request,
	 * stops expecting that file. Code 0 advances by stage, and INIT, HEADER and each incomplete
	 * DOWNLOAD queue the next request at the head of pendingCommands.
	 */
	public final void handleReply(final XmlReportResponse response, FiscalCommand2 command) throws PrinterStateException {

		String errorCode;

		if (!(errorCode = response.code).equals("0")) {

			AppLogger.logError(this, "Err XmlReportResponse : tostring : " + response.toString());

			// Nothing in this class removes entries from commandErrorCounts, so a command's count
			// keeps growing across failed replies.
			Integer errorCount = commandErrorCounts.get(command);

			if (errorCount == null) {
				errorCount = 0;
			}

			errorCount++;

			ReceiptErrorType responseCode = ReceiptErrorType.getByCode(errorCode);

			commandErrorCounts.put(command, errorCount);

			if (errorCount < 5) {
				errorMessages.append("Eroare : " + errorCode + (responseCode != null ? " Adica " + responseCode.getRoText() : "") + ". Incercare " + errorCount
					+ " din 5 . Apasa OK pt continuare .");

				throw new PrinterStateException(PrinterState.SHOW_ERROR_TO_USER_WITH_RETRY);

			} else {
				errorMessages.append("Eroare : " + errorCode + (responseCode != null ? " Adica " + responseCode.getRoText() : "") + " . Am incercat de 5");
				if (command instanceof FileReportCommand) {
					String name = ((FileReportCommand) command).getFilename();
					logLine("XMLREPORT Removing file " + name + " from expected file map");

					removeExpectedFile(name);
				}
				throw new PrinterStateException(PrinterState.SHOW_ERROR_TO_USER_AND_CANCEL_BON);
			}

		} else {

			switch (response.stage) {
				case INIT:
					ResetCommand reset = new ResetCommand();
					reset.setResultsFolder(command.getResultsFolder());
					// Inserted at index 0 so the reset goes out before any other pending command.
					pendingCommands.add(0, reset);

					Map params = command.getParams();
					// The INIT command's params are kept until the last file has been saved,
					// because the final step reads them.
					if (params != null) {
						reportParams = params; // retinem parametrii pana se termina descarcarea fisierelor
					}
					break;

				case HEADER:

					int fileLength = response.size;

					logLine("XMLREPORT Received file header : " + response.fileName + " size : " + fileLength);

					currentFileName = response.fileName;
					fileOffset = 0;
					// The buffer is sized to the announced file length, and DOWNLOAD chunks fill
					// it from offset 0 upward.
					fileBuffer = new byte[fileLength];

					ReadyCommand ready = new ReadyCommand();
					ready.setResultsFolder(command.getResultsFolder());
					pendingCommands.add(0, ready);

					break;

				case DOWNLOAD:

					String base64Chunk = response.chunk;

					String folder = command.getResultsFolder();

					// Example: a first 4-character base64 chunk decodes to 3 bytes, which are
					// written at offset 0, and fileOffset becomes 3.
					int appended = appendBase64Chunk(fileBuffer, base64Chunk, fileOffset);

					// A failed decode leaves fileOffset where it was and goes through the retry
					// warning.
					if (appended < 0) {
						errorMessages
							.append("Eroare la scriere chunk . Voi relua de la inceput fisierul curent ( " + currentFileName + " ) . Daca eroarea persista contactati suportul tehnic ");
						throw new PrinterStateException(PrinterState.SHOW_ERROR_TO_USER_WITH_RETRY);
					}

					fileOffset += appended;

					// Until the buffer is full, another ReadyCommand asks for the next chunk.
					if (fileOffset < fileBuffer.length) {

						ready = new ReadyCommand();
						ready.setResultsFolder(folder);
						pendingCommands.add(0, ready);

					} else {

						// A name the list maps is saved under its local name; any other name is
						// saved under itself, with any path before the last slash stripped by
						// getFileName.
						String matchedName = remoteToLocalNames.get(currentFileName) != null ? remoteToLocalNames.get(currentFileName) : currentFileName;

						String localName = getFileName(matchedName);

						File f = new File(XML_REPORTS_FOLDER + "/" + folder);
						f.mkdirs();

						// list_file.xml, in any letter case, is saved as List_file.
						if (localName.equalsIgnoreCase("list_file.xml")) {
							localName = "List_file";
						}

						String localFullPath = XML_REPORTS_FOLDER + "/" + folder + "/" + localName;
						String csvAppendix = null;

						logLine("XMLREPORT FINISHED DOWNLOADING FILE : " + currentFileName);
						// remainingFiles counts down per finished file; for the list file, the
						// count is then replaced by the list's entry count.
						userInterface.showError("Fisier descarcat : " + currentFileName + " . Au ramas " + (--remainingFiles));

						FileOutputStream fos = null;
						try {

							// The local name comes from the device or from the list; a name whose
							// canonical path leaves the results folder is refused with an
							// IOException, which is logged below, and the file is not written.
							if (!isInsideFolder(f, new File(localFullPath))) {
								throw new IOException("Invalid file name : " + localName);
							}

							fos = new FileOutputStream(localFullPath, false);
							fos.write(fileBuffer);
							fos.flush();
							fos.close();

							logLine("XMLREPORT SUCCESSFULLY WRITTEN FILE " + localFullPath);

							// Any file whose remote name contains "list", in any letter case, is
							// treated as the file list.
							if (currentFileName.toLowerCase().contains("list")) {

								// Both maps are rebuilt from this list, so names from an earlier
								// report are dropped.
								remoteToLocalNames.clear();
								expectedFiles.clear();

								Vector<StringPair> fileEntries = parseFileList(localFullPath);

								remainingFiles = fileEntries.size();

								// remoteToLocalNames is keyed by the bare file name and
								// expectedFiles by the full listed name; removeExpectedFile
								// matches the latter by suffix.
								for (StringPair entry : fileEntries) {
									remoteToLocalNames.put(getFileName(entry.name), entry.value);
									expectedFiles.put(entry.name, entry.value);

									logLine("XMLREPORT Fisier de descarcat : " + entry.name + " de salvat ca " + entry.value);
								}

								// Added after the list entries, so this mapping replaces any list
								// entry with the same key; it also supplies the local name that
								// the finishing step copies.
								remoteToLocalNames.put("ada_raportare.xml", "Perioada_raportare.p7b");

								// One single-command Report job per expected file is passed to
								// enqueue, each writing into the same results folder.
								Set<String> filenameSet = expectedFiles.keySet();
								for (String filename : filenameSet) {
									Command2 fileRep = new FileReportCommand(filename);
									fileRep.setResultsFolder(folder);
									ReceiptJob job = new ReceiptJob("XML_FILE_" + filename + "_" + new Date(), "Report");
									job.addCommand(fileRep);
									fileRep.setLast(true);
									enqueue(job);
								}

							} else {
								// A file other than the list is struck from the expected set by
								// suffix match.
								removeExpectedFile(currentFileName);
							}

							logLine("XMLREPORT STILL EXPECTING " + expectedFiles.size() + " FILES");

							// An empty list also reaches this branch at once, since expectedFiles
							// was just cleared and refilled with nothing.
							if (expectedFiles.size() == 0) {
								// all files were downloaded

								String timestamp = DateFormats.fileTimestamp.format(new Date());
								String destinationFolder = XML_REPORTS_FOLDER + File.separator + command.getResultsFolder();
								// The fixed-name file is copied under a name carrying the fiscal
								// code, serial number and a timestamp; a failed copy is only
								// printed and leaves copied false.
								String p7b = destinationFolder + File.separator + "Perioada_raportare.p7b";
								String timestampedPath = destinationFolder + File.separator + "OPIS_fiscalwire_" + this.fiscalCode
									+ "_" + this.serialNumber + "_" + timestamp + ".xml";

								boolean copied = false;
								FileInputStream fis = null;
								FileOutputStream fout = null;
								try {
									fis = new FileInputStream(p7b);
									fout = new FileOutputStream(timestampedPath);
									IOUtils.copy(fis, fout);
									copied = true;
									logLine("XMLREPORT Copied file " + p7b + " TO " + timestampedPath);
								} catch (IOException ioe) {
									ioe.printStackTrace();
								} finally {

									try {
										if (fis != null) {
											fis.close();
										}
									} catch (IOException ioe) {
									}

									try {
										if (fout != null) {
											fout.close();
										}
									} catch (IOException ioe) {
									}
								}

								logLine("XMLREPORT All XML files downloaded in \"" + destinationFolder + "\"");

								if (notifier != null) {

									LogDispatcher.log("Raport XML Finalizat . Fisierele au fost salvate in \"" + destinationFolder + "\"", "Succes");

									// Without a successful copy, the fixed-name file is named to
									// the user instead.
									File opisFile = copied ? new File(timestampedPath) : new File(p7b);
									String opisName = opisFile.getName();

									LogDispatcher.log("Raport XML Finalizat . Pentru DUK folositi fisierul \"" + opisName + "\" din folderul " + destinationFolder + "\"",
										"Succes");

									// csvAppendix is set only when notifier exists and the copy
									// succeeded, and only then is the extra DataSyncTask submitted
									// below.
									csvAppendix = copied ? timestampedPath : null;

								}

								if (reportParams != null) {

									// The serial number and fiscal code are added to the saved
									// parameters before they are written as params.json.
									reportParams.put("serie_echipament", this.serialNumber);
									reportParams.put("cui", this.fiscalCode);

									// Date values in the params map are written as text with this
									// pattern.
									Gson gson = new GsonBuilder().setDateFormat("MMM d, yyyy hh:mm:ss aaa").create();
									String json = gson.toJson(reportParams);

									String tag = "params";
									String paramsPath = destinationFolder + File.separator + tag + ".json";
									FileUtils2.writeFile(paramsPath, json);

									Object outRep = reportParams.get("XML_REPORT_URL");
									Object uploadRequested = reportParams.get("XML_REPORT_UPLOAD_REQUESTED");

									boolean req = false;

									// The upload flag must be a String; only "true", in any letter
									// case, enables the upload, and an absent key disables it.
									if (uploadRequested == null) {
										req = false;
									} else {
										req = Boolean.parseBoolean((String) uploadRequested);
									}

									String str = (String) outRep;

									// The upload needs both the flag and a non-blank
									// XML_REPORT_URL; the server's reply text is shown to the user
									// as the code to note.
									if (req && StringUtils.isNotBlank(str)) {

										Object destinationEmail = reportParams.get("XML_REPORT_DESTINATION_EMAIL");

										String code = uploadReportFiles(str, (String) destinationEmail, this.fiscalCode, serialNumber, destinationFolder, paramsPath);

										String message = "1. NOTATI CODUL pentru orice eventualitate : " + code + "\n2. Emailul va fi trimis catre contabilitate (\"" + destinationEmail
											+ "\") de pe adresa 'reports@mailer.example'\n" + "       Daca cumva ajunge in Spam rugati contabila/contabilul dvs sa adauge adresa in addressbook si sa o marcheze 'not spam'\n" +
											"3. Daca emailul nu ajunge , trimiteti codul prin SMS\n" + "4. Codul va trebui introdus in aplicatia easyAnaf , disponibila pe www.reportportal.example\n";

										// The message is shown only when notifier and the AppState
										// listener are both present.
										if (notifier != null) {

											EcrLogger ecrLogger = AppState.getInstance().listener;

											if (ecrLogger != null) {
												ecrLogger.error(message, "ATENTIE !!");
											}
										}
									}

									// Cleared so a later download that receives no INIT parameters
									// does not reuse these.
									reportParams = null;

									// The params file is synced once per completed report.
									if (LicenseManager.getInstance().hasFeature(FeatureFlag.xmlReportsSambaFtp)) {
										executor.submit(new ParamsSyncTask(this, paramsPath, folder));
									}

								}
							}

							// Each written file, the list file included, goes to a FileSyncTask on
							// the shared executor when the feature is licensed.
							if (LicenseManager.getInstance().hasFeature(FeatureFlag.xmlReportsSambaFtp)) {
								executor.submit(new FileSyncTask(this, localFullPath, folder));

								if (csvAppendix != null) {
									executor.submit(new DataSyncTask(this, csvAppendix, folder));
								}
							}

						} catch (IOException ioe) {
							// Write failures are only logged; the file stays expected, and no
							// exception reaches the caller.
							ioe.printStackTrace();
							logLine("XMLREPORT ERROR WRITING FILE " + localFullPath);
						} finally {

							// Closed again here in case the write threw before the close inside
							// the try.
							if (fos != null) {
								try {
									fos.close();
								} catch (IOException ioe2) {
								}
							}
						}
					}
					break;
			}
		}
	}


	/**
	 * Sends one command and reads its reply under this object's monitor. No reply, an unrecognised
	 * first byte or a timeout becomes CONNECTION_LOST, and a NAK is only logged without running
	 * the handler. For a correct reply, infos, warnings and errors are logged and folded into
	 * flags; a resulting state is thrown, and only a reply without one reaches handler.execute.
	 */
	private synchronized void sendCommand(Command2 command, CommandHandler handler) throws PrinterStateException, IOException {

		// The sequence is advanced before writing; readResponse then checks the reply against
		// currentSequence.
		writeCommand(command, nextSequence());
		PrinterSession response = readResponse();

		if (response == null || response.isTimeout()) {
			throw new PrinterStateException(PrinterState.CONNECTION_LOST);
		}

		if (response.isNakResponse()) {
			handler.connection.logLine("NACK !!");
		} else if (response.isCorectResponse()) {

			PrinterState createNewState = null;

			Vector<FiscalMessage> messages = response.getErrors();
			Vector<FiscalMessage> infos = response.getInfos();
			Vector<FiscalMessage> warnings = response.getWarnings();

			boolean fiscalReceiptOpen = false;
			boolean invalidFiscalMode = false;
			boolean syntaxError = false;

			// Reset before the errors are scanned, so noPaper reflects only this reply.
			handler.connection.noPaper = false; // default is paper

			if (infos.size() > 0) {
				for (FiscalMessage fiscalMessage : infos) {
					handler.connection.logLine("INFO : " + fiscalMessage);
					fiscalReceiptOpen = (fiscalMessage == FiscalMessage.msg23_FISCAL_RECEIPT_OPEN) || fiscalReceiptOpen;
				}
			}

			// needsRecovery follows the latest reply: true only when it reports an open fiscal
			// receipt, false otherwise.
			handler.connection.needsRecovery = fiscalReceiptOpen;

			if (warnings.size() > 0) {
				for (FiscalMessage fiscalMessage : warnings) {
					handler.connection.logLine("WARNING : " + fiscalMessage);
				}
			}

			// priorityRequested is shared with createZReport under lock and recomputed from this
			// reply's errors, so it stays true only while the device keeps reporting the 24h
			// condition.
			synchronized (handler.connection.lock) {
				handler.connection.priorityRequested = false;

				if (messages.size() > 0) {

					for (FiscalMessage fiscalMessage : messages) {
						handler.connection.logLine("ERROR : " + fiscalMessage);

						invalidFiscalMode = (fiscalMessage == FiscalMessage.msg11_COMMAND_NOT_ALLOWED_IN_CURRENT_FISCAL_MODE) || invalidFiscalMode;

						handler.connection.noPaper = (fiscalMessage == FiscalMessage.msg20_NO_PAPER) || handler.connection.noPaper;

						handler.connection.priorityRequested = (fiscalMessage == FiscalMessage.msg12_24_hours_since_last_report) || handler.connection.priorityRequested;

						syntaxError = (fiscalMessage == FiscalMessage.msg00_SYNTAX_ERROR) || syntaxError;
					}
				}
			}

			// Later assignments win: SYNTAX_ERROR over INVALID_FISCAL_MODE over Z_REPORT_REQUIRED.
			// Example: a reply with both the syntax error and the fiscal-mode error yields
			// SYNTAX_ERROR.
			if (messages.size() > 0) { // greseli care necesita reactie automata

				if (handler.connection.priorityRequested) {
					// The Z command itself, and the probes sent during INITIAL_TESTS, may get the
					// 24h error without triggering Z_REPORT_REQUIRED.
					if (command instanceof InitialTestsRequest) {
						handler.connection.logLine("Z command already in process, ignoring 24h error !");
					} else {
						if (handler.connection.state == PrinterState.INITIAL_TESTS) {
							handler.connection.logLine("Ignoring Z Report required in state INITIAL_TESTS");
						} else {
							createNewState = PrinterState.Z_REPORT_REQUIRED;
						}
					}
				} else {
					// zReportWarned is reset only by an error reply without the 24h message;
					// replies without errors leave it as it is.
					handler.connection.zReportWarned = false;
				}

				if (invalidFiscalMode) {
					createNewState = PrinterState.INVALID_FISCAL_MODE;
				}

				if (syntaxError) {
					// The command's own error count is raised, so a later executeReceipt run of
					// the same job stops at this command.
					command.increaseErrCount();
					createNewState = PrinterState.SYNTAX_ERROR;
				}
			}

			if (createNewState != null) {
				throw new PrinterStateException(createNewState);
			}

			// buildResponse turns the raw reply data into the object the handler receives along
			// with the session and the command.
			handler.execute(response, response.buildResponse(response.getData()), command);

		}
	}

	/**
	 * The X report job holds one ConnectRequest, flagged as last.
	 */
	public static ReceiptJob createXReport() {

		Command2 command = new ConnectRequest();
		ReceiptJob rep = new ReceiptJob("X_" + new Date(), "Report");

		rep.addCommand(command);
		command.setLast(true);

		return rep;

	}

	/**
	 * When the latest reply reported the 24h condition, the job is marked priority, so enqueue
	 * puts it at the head of the queue.
	 */
	public final ReceiptJob createZReport() {

		ReceiptJob zReception;

		Command2 command = new InitialTestsRequest();
		zReception = new ReceiptJob("Z_" + new Date(), "Report");
		zReception.addCommand(command);
		command.setLast(true);

		synchronized (lock) {
			if (priorityRequested) {
				zReception.setPriority(true);
			}
		}

		return zReception;
	}

	/**
	 * params must carry report_results_folder, the subfolder for the downloaded files; the INIT
	 * command also keeps params, so handleReply can hold them through the download.
	 */
	public static ReceiptJob createXmlReport(Map params) {

		Command2 xmlCommand = ReportCommand.getInitCommand(params);
		xmlCommand.setResultsFolder((String) params.get("report_results_folder"));
		ReceiptJob rep = new ReceiptJob("XML_" + new Date(), "Report");

		rep.addCommand(xmlCommand);
		xmlCommand.setLast(true);

		xmlCommand.setParams(params); // we have to save some state up in order to keep it after dowlnoading all the
										// files

		return rep;
	}

	/**
	 * A date range is used when both date_start and date_stop are present, otherwise a Z-number
	 * range from z_start and z_stop; tip_raport selects the report type and report_results_folder
	 * the output folder.
	 */
	public static ReceiptJob createReport(Map params) {

		ReportType2 reportType = (ReportType2) params.get("tip_raport");
		Command2 dailyReport = null;

		Object start = params.get("date_start");
		Object stop = params.get("date_stop");

		if (start != null && stop != null) {
			dailyReport = new DateRangeCommand((Date) start, (Date) stop, reportType);
		} else {
			Object zStart = params.get("z_start");
			Object zStop = params.get("z_stop");

			if (zStart != null && zStop != null) {
				dailyReport = new ZRangeCommand((Integer) zStart, (Integer) zStop, reportType);
			}
		}

		dailyReport.setResultsFolder((String) params.get("report_results_folder"));
		ReceiptJob rep = new ReceiptJob("Report_" + new Date(), "Report");
		rep.addCommand(dailyReport);
		dailyReport.setLast(true);

		return rep;
	}

	/**
	 * A date and time read follows the date change and ends the job.
	 */
	public static ReceiptJob createDateTimeReceipt(Date newDate) {

		Command2 command = new DateCommand(newDate);
		ReceiptJob receipt = new ReceiptJob("DateTime_" + new Date(), "Comanda");
		receipt.addCommand(command);

		StatusCommand2 status = new StatusCommand2();
		receipt.addCommand(status);
		status.setLast(true);

		return receipt;
	}

	/**
	 * Wraps the commands between an OperatorLoginCommand and a final CutPaperCommand, then queues a
	 * separate 500 ms pause job under the same name. A copy is requested by forceCopy, or by
	 * copyReceipts when name is not empty.
	 */
	public final synchronized void enqueueReceipt(Vector<Command2> commands, String bonName, String name, boolean forceCopy) {

		// Example: with forceCopy false and copyReceipts true, a non-empty name requests a copy
		// and an empty one does not; a name of spaces only requests a copy but logs the operator
		// in with the flag false.
		String nume = "Comanda";
		ReceiptJob bonProductie = new ReceiptJob(bonName, nume);
		bonProductie.setNeedsCopy(forceCopy || (copyReceipts && name.length() > 0));

		if (StringUtils.isNotBlank(name)) {
			bonProductie.addCommand(new OperatorLoginCommand(1, "0001", 1, true, name, ""));
		} else {
			bonProductie.addCommand(new OperatorLoginCommand(1, "0001", 1, false, name, ""));
		}

		for (Command2 command : commands) {
			bonProductie.addCommand(command);
		}

		// executeReceipt checks at this final CutPaperCommand that all payments were printed.
		CutPaperCommand cutPaper = new CutPaperCommand();
		cutPaper.setLast(true);
		bonProductie.addCommand(cutPaper);
		receiptQueue.addBon(bonProductie);

		// The 500 ms pause is a separate job under the same name, queued after the receipt.
		ReceiptJob sleepJob = new ReceiptJob(bonName, "Comanda");
		PauseCommand pc = new PauseCommand(500);
		pc.setLast(true);
		sleepJob.addCommand(pc);
		receiptQueue.addBon(sleepJob);
	}

	/**
	 * A single CashAmountCommand flagged as last; the amount also appears in the job name.
	 */
	public static ReceiptJob createPaymentReceipt(double amount) {

		Command2 command = new CashAmountCommand(amount);
		ReceiptJob receipt = new ReceiptJob("Credit/Debit " + amount + " " + new Date(), "Comanda");
		receipt.addCommand(command);
		command.setLast(true);
		return receipt;
	}

	/**
	 * The current speed is read by the FpComBaudRate query that INITIAL_TESTS sends next.
	 */
	public static void readCurrentSpeedNow() {
	}

	/**
	 * A device speed code is the BaudRate index: "6" gives 38400, "9" gives 115200.
	 */
	public static int parseSpeed(String speedCode) {
		// The trimmed code is used as an index into BaudRate.values(); a non-numeric or
		// out-of-range code throws.
		return BaudRate.values()[Integer.parseInt(speedCode.trim())].getSpeed();
	}

	public abstract boolean connect();

	public abstract boolean authorize(String fiscalCode, String serialNumber);

	public abstract String getDeviceName();

	public abstract void checkModel(String model);

	public abstract double getCorrectionMaxValue();

	/**
	 * The last sequence sent; nextSequence keeps it between 1 and 127.
	 */
	private int sequenceNumber = 0;

	public boolean reconnectRequested;

	/**
	 * Time in ms that cleanPipe waits with nothing arriving before it finishes.
	 */
	private long pipeTimeout = 1000;

	/**
	 * Poll step in ms for waitForBytes, which also waits at most 100 such steps, 10 000 ms in all.
	 */
	private static final int DEFAULT_WAIT_TIMEOUT = 100;

	public static final int DEFAULT_KEEPALIVE_INTERVAL_MS = 1000 * 60;

	/**
	 * Package-visible; sendCommand reads it through the handler's connection to ignore the 24h
	 * error during INITIAL_TESTS.
	 */
	PrinterState state = PrinterState.MUST_CONNECT;

	/**
	 * volatile so that a stopThread call from another thread ends the loop.
	 */
	private volatile boolean running = true;

	boolean needsRecovery = false;

	private boolean noPaper = false;

	private boolean priorityRequested = false;

	/**
	 * Monitor shared by sendCommand and createZReport for priorityRequested.
	 */
	private Object lock = new Object();

	/**
	 * Holds the bytes of the reply being read for the checksum; readResponse resets receivedBytes
	 * on each call.
	 */
	private byte[] receiveBuffer = new byte[64 * 1024];

	private int receivedBytes = 0;

	private boolean zReportWarned = false;

	private int retriesLeft = DEFAULT_RETRY_COUNT;

	private static final int DEFAULT_RETRY_COUNT = 1;

	/**
	 * Runs the file, params and data sync tasks away from the printer thread.
	 */
	public final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Failed attempts per command, used by handleReply to stop retrying after 5.
	 */
	private Map<FiscalCommand2, Integer> commandErrorCounts = Collections.synchronizedMap(new LinkedHashMap<FiscalCommand2, Integer>());

	/**
	 * State of the one file being downloaded: a buffer sized by the header, the write offset and
	 * the remote name.
	 */
	private byte[] fileBuffer = null;
	private Integer fileOffset = null;
	private String currentFileName = null;
	private Map reportParams = null; // se va folosi sa punem XML_REPORT_URL si se va goli dupa ce a terminat de
										// downloadat xml report

	String fiscalCode;
	String serialNumber;

	public String reportXmlExternalFolderRoot;

	public LogDispatcher notifier;

	/**
	 * Files still to download, shown in progress messages.
	 */
	private int remainingFiles;

	public PrinterCallback userInterface;

	public InputStream input;
	public OutputStream output;

	public ReceiptQueue receiptQueue;

	/**
	 * Commands of the job being executed; executeReceipt takes them from index 0.
	 */
	protected Vector<FiscalCommand2> pendingCommands = new Vector<FiscalCommand2>();

	/**
	 * The job in flight; when it is set at INITIAL_TESTS, the loop goes to RECOVERY.
	 */
	public ReceiptJob currentReceipt;

	/**
	 * Bare remote file name to local file name, filled from the list file.
	 */
	private Map<String, String> remoteToLocalNames = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	/**
	 * Files listed but not yet saved; the report is finished when this is empty.
	 */
	private Map<String, String> expectedFiles = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	public static final SimpleDateFormat logDateFormat = new SimpleDateFormat("dd-MM-yy HH:mm:ss");

	public boolean autoZReport = true;

	public boolean copyReceipts = false;

	/**
	 * Text collected by handleReply and shown and cleared by the two SHOW_ERROR states.
	 */
	private StringBuffer errorMessages = new StringBuffer();

	/**
	 * Cleared before the baud-rate query in INITIAL_TESTS and read right after it.
	 */
	String currentSpeedCode = null;

	public Map<String, String> speedCodeMap = null;

	/**
	 * Relative path, so the reports land under the process's working directory.
	 */
	private static final String XML_REPORTS_FOLDER = "XMLREPORTS";

	/**
	 * Logs the frame before writing it: bytes from index 4 up to length - 6 are shown as the
	 * parameters, so a 16-byte frame shows 6 bytes. Negative bytes appear as 8 hex digits because
	 * of sign extension.
	 */
	public void writeCommand(Command2 command, int sequence) throws IOException {

		byte[] res = command.getBytes(sequence);

		byte[] paramsOnly = new byte[res.length - 10];
		System.arraycopy(res, 4, paramsOnly, 0, paramsOnly.length);

		StringBuilder logBuilder = new StringBuilder();
		logBuilder.append("(send cmd) >> " + command.getClass().getSimpleName() + " (parameters send) > " + FiscalUtils.toAsciiString(paramsOnly) + " [");
		for (byte b : res) {
			logBuilder.append(Integer.toHexString(b) + " ");
		}
		logBuilder.append("]\n\n");

		logLine(logBuilder.toString());

		// The whole frame is written and flushed, so it leaves at once.
		output.write(res, 0, res.length);
		output.flush();

	}

	/**
	 * Reads one reply. SYN bytes are skipped, NAK gives a NAK session, and SOH starts a frame made
	 * of four length digits, a sequence byte offset by 0x20, four command digits, the parameters,
	 * EOT, eight status bytes, ENQ, four checksum bytes and ETX. Each part is awaited with
	 * waitForBytes; a missing part ends the read with null, and a wrong separator is only logged.
	 */
	public PrinterSession readResponse() throws IOException, PrinterStateException {

		PrinterSession response = null;
		boolean syncReceived;

		StringBuilder logBuilder;

		// Reset on each read, so the checksum covers this frame only.
		receivedBytes = 0;

		do {
			syncReceived = false;

			logBuilder = new StringBuilder();
			logBuilder.append(" (response) << ");

			int firstByte = waitForBytes(input, 1);

			if (firstByte <= 0) { // TIMEOUT

				logLine("TIMEOUT FIRST BYTE : Expected to read 1 but found " + firstByte);

				response = new PrinterSession();
				response.setTimeout(true);
			} else {

				int receivedByte = input.read();

				switch (receivedByte) {

					case 0x01: // SOH

						receiveBuffer[receivedBytes++] = (byte) receivedByte;

						logBuilder.append(Integer.toHexString(0x01) + " ");

						Object o = readLength(input, logBuilder);

						if (o instanceof PrinterSession) {
							response = (PrinterSession) o;
							break;
						}

						Integer receivedLength = (Integer) o;
						// Example: length digits giving 0x5A (90) make lengthByte 58 and
						// paramsBytesCount 58 - 19 = 39.
						int lengthByte = receivedLength - 0x20;

						receivedByte = input.read();

						receiveBuffer[receivedBytes++] = (byte) receivedByte;

						int firstSequenceByte = receivedByte - 0x20;

						logBuilder.append(Integer.toHexString(firstSequenceByte + 0x20) + " ");

						int currentSequence = currentSequence();

						// A reply whose sequence differs from the last one sent is rejected, and
						// the loop drains the input before anything else is sent.
						if (firstSequenceByte != currentSequence) {

							logLine("OUT OF SEQUENCE !!! ( our sequence : " + currentSequence + " ecr sequence : " + firstSequenceByte + " )");

							throw new PrinterStateException(PrinterState.MUST_CLEAN_PIPE);
						}

						Object o1 = readCommandCode(input, logBuilder);

						if (o1 instanceof PrinterSession) {
							response = (PrinterSession) o1;
							break;
						}

						Integer receivedCommandId = (Integer) o1;

						logLine("REPLY COMMAND CODE : " + receivedCommandId);

						int paramsBytesCount = lengthByte - 19;
						int paramsAvailable = waitForBytes(input, paramsBytesCount);

						if (paramsAvailable < paramsBytesCount) { // TIMEOUT

							logLine("TIMEOUT PACKAGE BYTES : Expected to read " + paramsBytesCount + " but found " + paramsAvailable);

							new PrinterSession().setTimeout(true);
							response = null;
							break;
						}

						byte[] paramBytes = new byte[paramsBytesCount];
						input.read(paramBytes);

						System.arraycopy(paramBytes, 0, receiveBuffer, receivedBytes, paramsBytesCount);
						receivedBytes += paramsBytesCount;

						for (byte b : paramBytes) {
							logBuilder.append(Integer.toHexString(b) + " ");
						}

						int separatorAvailable = waitForBytes(input, 1);

						if (separatorAvailable <= 0) { // TIMEOUT

							logLine("TIMEOUT SEPARATOR : Expected to read 1 but found " + separatorAvailable);

							new PrinterSession().setTimeout(true);
							response = null;
							break;
						}

						receivedByte = input.read();

						receiveBuffer[receivedBytes++] = (byte) receivedByte;

						if (receivedByte != 4) { // EOT
							logLine("SEPARATOR : Expected to read 4 but found " + receivedByte);
						}

						logBuilder.append(Integer.toHexString(receivedByte) + " ");

						int availableStatusBytes = waitForBytes(input, 8);

						if (availableStatusBytes < 8) { // TIMEOUT

							logLine("TIMEOUT STATUS BYTES : Expected to read 8 but found " + availableStatusBytes);

							new PrinterSession().setTimeout(true);
							response = null;
							break;
						}

						byte[] statusBytes = new byte[8];
						input.read(statusBytes, 0, 8);

						System.arraycopy(statusBytes, 0, receiveBuffer, receivedBytes, 8);
						receivedBytes += 8;

						for (byte b : statusBytes) {
							logBuilder.append(Integer.toHexString(b));
							logBuilder.delete(logBuilder.length() - 8, logBuilder.length() - 8 + 6);
							logBuilder.append(" ");
						}

						int postambleAvailable = waitForBytes(input, 1);

						if (postambleAvailable <= 0) { // TIMEOUT

							logLine("TIMEOUT POSTAMBLE : Expected to read 1 but found " + postambleAvailable);

							new PrinterSession().setTimeout(true);
							response = null;
							break;
						}

						receivedByte = input.read();

						receiveBuffer[receivedBytes++] = (byte) receivedByte;

						if (receivedByte != 5) { // ENQ
							logLine("POSTAMBLE : Expected to read 5 but found " + receivedByte);
						}

						logBuilder.append(Integer.toHexString(receivedByte) + " ");

						int crcAvailable = waitForBytes(input, 4);

						if (crcAvailable < 4) { // TIMEOUT

							logLine("TIMEOUT CRC BYTES : Expected to read 4 but found " + crcAvailable);

							new PrinterSession().setTimeout(true);
							response = null;
							break;
						}

						byte[] checkSumBytes = new byte[4];
						input.read(checkSumBytes);

						System.arraycopy(checkSumBytes, 0, receiveBuffer, receivedBytes, 4);
						receivedBytes += 4;

						for (byte b : checkSumBytes) {
							logBuilder.append(Integer.toHexString(b) + " ");
						}

						int terminatorAvailable = waitForBytes(input, 1);

						if (terminatorAvailable <= 0) { // TIMEOUT

							logLine("TIMEOUT END SEPARATOR : Expected to read 1 but found " + terminatorAvailable);

							new PrinterSession().setTimeout(true);
							response = null;
							break;
						}

						receivedByte = input.read();

						if (receivedByte != 3) { // ETX
							logLine("TERMINATOR : Expected to read 3 but found " + receivedByte);
						}

						logBuilder.append(Integer.toHexString(receivedByte));

						response = new PrinterSession(paramBytes, statusBytes, receivedCommandId.intValue());

						byte[] checkConsumer = new byte[receivedBytes + 1];
						System.arraycopy(receiveBuffer, 0, checkConsumer, 0, checkConsumer.length);
						byte[] computedChecksumBytes = FiscalUtils.computeChecksum(checkConsumer);

						// A checksum mismatch is only flagged on the session, which is still
						// returned.
						boolean checkOk = FiscalUtils.startsWith(computedChecksumBytes, checkSumBytes);

						if (!checkOk) {
							logLine("WARNING : CRC ERROR");
							response.setCrcError(true);
						}
						break;

					case 0x15: // NAK
						logBuilder.append(" NAK ");

						response = new PrinterSession();
						response.setNakResponse(true);
						break;

					case 0x16: // SYN, wait for the next byte
						syncReceived = true;
						break;

					// Any other first byte returns null, which sendCommand treats as a lost
					// connection.
					default:
						response = null;
						break;
				}
			}
			logBuilder.append("\n");
			// SYN passes are not logged, and the loop reads the next byte.
			if (!syncReceived) {
				logLine(logBuilder.toString());
			}

		} while (syncReceived);

		return response;
	}

	/**
	 * Priority jobs go to index 0, ahead of everything queued; this shares the object monitor with
	 * enqueueReceipt and executeReceipt.
	 */
	public final synchronized void enqueue(ReceiptJob receipt) {
		if (receipt.isPriority()) {
			receiptQueue.addBon(receipt, 0);
		} else {
			receiptQueue.addBon(receipt);
		}
	}

	/**
	 * Polls available() every DEFAULT_WAIT_TIMEOUT ms until at least minBytes are there or 10 000
	 * ms have passed, and returns the last count seen, which is below minBytes on a timeout;
	 * callers compare it with what they need.
	 */
	private static int waitForBytes(InputStream inputStream, int minBytes) throws IOException {

		int bytesAvailable = -1;
		long timeStamp = System.currentTimeMillis();

		while (timeStamp + DEFAULT_WAIT_TIMEOUT * 100 > System.currentTimeMillis() && (bytesAvailable = inputStream.available()) < minBytes) {
			try {
				Thread.sleep(DEFAULT_WAIT_TIMEOUT);
			} catch (InterruptedException als) {
			}
		}
		return bytesAvailable;
	}

	/**
	 * Every log line goes to the interface prefixed with the current state.
	 */
	public final void logLine(String line) {
		userInterface.showMessage(state + ": " + line);
	}

	/**
	 * running is cleared after the interface refresh; the loop exits at its next check, after any
	 * pause already in progress.
	 */
	public final void stopThread() {

		setConnected(false);
		running = false;
	}

	private void setConnected(boolean connected) {

		logLine("SET CONNECTED TO : " + connected);

		userInterface.refresh();
	}


	/**
	 * Reads and discards input until pipeTimeout ms pass with nothing arriving, and each arrival
	 * restarts the wait. Example: bytes at 0 ms and 400 ms end the drain at about 1400 ms. Any
	 * exception returns false, which sends the loop back to MUST_CONNECT.
	 */
	public boolean cleanPipe() {

		StringBuilder deletedBytes = new StringBuilder();

		try {

			long timeOut = System.currentTimeMillis();

			while (timeOut + pipeTimeout > System.currentTimeMillis()) {
				int bytesAvailable = input.available();

				if (bytesAvailable > 0) {
					timeOut = System.currentTimeMillis();
					byte[] waste = new byte[bytesAvailable];

					int bytesRead = input.read(waste);

					for (int i = 0; i < bytesRead; i++) {
						deletedBytes.append(Integer.toHexString(waste[i])).append(" ");
					}
				} else {
					try {
						sleep(100);
					} catch (InterruptedException als) {
					}
				}
			}
			String delBytes = deletedBytes.toString();
			logLine("PipeCleaned [" + delBytes + " ]");
		} catch (Exception e) {
			logLine(e.getMessage());
			e.printStackTrace();

			return false;
		}

		return true;
	}

	/**
	 * Combines the four digits high nibble first: bytes 0x30 0x30 0x35 0x3A give 0, 0, 5 and 10,
	 * so the value is 0x5A. A timeout returns a timed-out PrinterSession instead of an Integer,
	 * and readResponse checks which type came back.
	 */
	private Object readLength(InputStream input, StringBuilder logBuilder) throws IOException {

		int mergedValue = 0;

		int availablePacketLength = waitForBytes(input, 4);

		if (4 > availablePacketLength) { // TIMEOUT

			logLine("TIMEOUT READING LENGTH : Expected to read " + 4 + " but found " + availablePacketLength);
			PrinterSession session = new PrinterSession();
			session.setTimeout(true);
			return session;
		}

		byte[] datab = new byte[4];

		input.read(datab);

		System.arraycopy(datab, 0, receiveBuffer, receivedBytes, 4);
		receivedBytes += 4;
		for (int i = 0; i < datab.length; i++) {

			// each byte carries one hex digit offset by 0x30
			int b = datab[i] - 0x30;

			logBuilder.append(Integer.toHexString(b) + "=" + Integer.toHexString(datab[i]) + " ");

			mergedValue <<= 4;
			mergedValue += b;

		}

		return new Integer(mergedValue);
	}

	/**
	 * Decodes the four command-code bytes the same way as readLength, and also returns a timed-out
	 * session when fewer than 4 bytes arrive.
	 */
	private Object readCommandCode(InputStream input, StringBuilder logBuilder) throws IOException {

		int mergedValue = 0;

		int availablePacketLength = waitForBytes(input, 4);

		if (4 > availablePacketLength) { // TIMEOUT

			logLine("TIMEOUT READING CMD : Expected to read " + 4 + " but found " + availablePacketLength);
			PrinterSession session = new PrinterSession();
			session.setTimeout(true);
			return session;
		}

		byte[] datab = new byte[4];

		input.read(datab);

		System.arraycopy(datab, 0, receiveBuffer, receivedBytes, 4);
		receivedBytes += 4;
		for (int i = 0; i < datab.length; i++) {

			int b = datab[i] - 0x30;

			logBuilder.append(Integer.toHexString(b) + "=" + Integer.toHexString(datab[i]) + " ");

			mergedValue <<= 4;
			mergedValue += b;

		}

		return new Integer(mergedValue);
	}

	/**
	 * Example: 126 becomes 127, then 127 becomes 128, which wraps to 1, so sequences run from 1 to
	 * 127 and 0 is only the starting value.
	 */
	private synchronized int nextSequence() {

		sequenceNumber++;

		if (sequenceNumber >= 0x80) {
			sequenceNumber = 1;
		}

		return sequenceNumber;
	}

	private synchronized int currentSequence() {
		return sequenceNumber;
	}

	/**
	 * True for any error count above zero, including the Integer.MAX_VALUE set when a job is
	 * cancelled.
	 */
	private static boolean hasErrors(ReceiptJob bonProductie) {
		if (bonProductie.getErrorCount() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Decodes one base64 chunk with a single read into a buffer as long as the encoded text, which
	 * is enough because decoding shrinks the data. The result is copied into currentFileBytes at
	 * startAt and its length is returned. Any exception, such as a chunk running past the end of
	 * the buffer, is logged and yields -1.
	 */
	private int appendBase64Chunk(byte[] currentFileBytes, String base64Chunk, int startAt) {

		InputStream base64Decoder = null;
		byte[] buffer = null;
		byte[] inbuff = null;

		try {
			inbuff = base64Chunk.getBytes();
			base64Decoder = MimeUtility.decode(new ByteArrayInputStream(inbuff), "base64");
			byte[] readBuffer = new byte[inbuff.length];
			int read = base64Decoder.read(readBuffer);

			byte[] effectiveContent = new byte[read];
			System.arraycopy(readBuffer, 0, effectiveContent, 0, read);

			buffer = effectiveContent;

			System.arraycopy(buffer, 0, currentFileBytes, startAt, buffer.length);

			return buffer.length;
		} catch (Exception ioe) {
			logLine("Exception : " + ioe.getMessage() + " currentFileBytes size = " + currentFileBytes.length + " contents base64 " + base64Chunk + " decoded size = "
				+ (buffer != null ? buffer.length : 0) + " startAt = " + startAt);

			AppLogger.logException(this, ioe);
			return -1;
		}

	}

	/**
	 * Compares canonical paths, so .. segments are resolved first; the separator added to the base
	 * keeps a sibling such as XMLREPORTS/ab from matching the folder XMLREPORTS/a.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Strips everything up to the last slash, but only when that slash is past index 0:
	 * "dir/file.xml" gives "file.xml", while "/file.xml" is returned unchanged.
	 */
	static String getFileName(String remoteName) {

		if (remoteName.lastIndexOf("/") > 0) {

			remoteName = remoteName.substring(remoteName.lastIndexOf("/") + 1, remoteName.length());
		}
		return remoteName;
	}

	/**
	 * FileListHandler fills fileEntries; a read or parse error is logged, and the entries gathered
	 * so far are returned, possibly none. Loading of external entities and external DTDs is
	 * switched off before parsing.
	 */
	private Vector<StringPair> parseFileList(String localFullPath) {

		Vector<StringPair> fileEntries = new Vector<StringPair>();

		try {
			XMLReader parser = new SAXParser();
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			FileListHandler fileListHandler = new FileListHandler(this, fileEntries);

			parser.setContentHandler(fileListHandler);
			parser.setErrorHandler(fileListHandler);
			parser.parse(localFullPath);
		} catch (IOException ioe) {
			AppLogger.logException(this, ioe);
		} catch (SAXException saxe) {
			AppLogger.logException(this, saxe);
		}

		return fileEntries;
	}

	/**
	 * Matching keys are collected first and removed afterwards, so the key set is not changed
	 * while it is iterated. Suffix matching means "a.xml" removes both "dir/a.xml" and "xa.xml".
	 */
	private void removeExpectedFile(String filename) {

		Vector<String> fileNamesToRemove = new Vector<String>();
		Set<String> keys = expectedFiles.keySet();

		for (String localFilename : keys) {
			if (localFilename.endsWith(filename)) {
				fileNamesToRemove.add(localFilename);
			}
		}

		for (String s : fileNamesToRemove) {
			expectedFiles.remove(s);
		}
	}

	/**
	 * Zips each entry of inputDir into the application directory, under a name with the fiscal
	 * code, serial number and a timestamp. It then posts the zip and the params file, with the
	 * recipient, as a multipart form to outUrl. It returns the server's reply lines joined with
	 * newlines, or an empty string when an I/O error occurs.
	 */
	private static String uploadReportFiles(String outUrl, String destinationEmail, String cui, String deviceSerialNumber, String inputDir, String paramsPath) {

		String charset = "UTF-8";
		StringBuffer serverReply = new StringBuffer();

		try {

			StringBuilder zipBuilder = new StringBuilder();
			String destinationFolder = FileUtils2.getAppDir().getAbsolutePath();
			File f = new File(destinationFolder);
			if (!f.exists()) {
				f.mkdirs();
			}
			Date d = new Date();
			zipBuilder.append(destinationFolder).append(File.separator).append("easyAnaf_").append(cui).append("_").append(deviceSerialNumber).append("_")
				.append(DateFormats.fileTimestamp.format(d)).append(".zip");

			String zipPath = zipBuilder.toString();
			File[] files = new File(inputDir).listFiles();
			Dialogs.zipFiles(files, zipPath);

			MultipartUtil multipart = new MultipartUtil(outUrl, charset);
			multipart.addHeaderField("User-Agent", "Fiscalwire Agent");
			multipart.addHeaderField("Test-Header", "Header-Value");

			multipart.addFormField("recipient", destinationEmail);
			multipart.addFormField("password", "<PASSWORD>");

			multipart.addFilePart("file", new File(zipPath));
			multipart.addFilePart("params", new File(paramsPath));

			List<String> response = multipart.finish();

			System.out.println("SERVER REPLIED:");
			for (String line : response) {
				System.out.println(line);
				serverReply.append(line + "\n");
			}

		} catch (IOException ex) {
			AppLogger.logException("UploadFilesToEasyAnafServer", ex);
		}

		return serverReply.toString();
	}

}
