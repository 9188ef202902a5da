/*
 * Runs command files through the datecsgen4 driver (WP-50, and once the DuDe model) against a
 * FiscalDeviceStandIn speaking the framed protocol on a loopback TCP port. Files are either
 * dropped into the watched folder in resident mode or answered in place in single mode. The tests
 * then compare the requests the device logged, read through data and receiptCommands, with the
 * expected fields, and check answers, .nrb files, report files and device counters. Processing
 * runs on the driver's own threads, so most tests wait on the last expected request or file.
 * xmlExportAfterOneZ shares the receipt, Z and export setup, and leaves its output folder in
 * cleanUp for tearDown.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ro.ixsanix.ecr.stub.FiscalDeviceStandIn;
import ro.ixsanix.ecr.stub.UploadServerStandIn;

/**
 * Jobs J5, J6, J16: command files printed on the fiscal device stand-in through the datecsgen4
 * driver, built as EcrMainDaemon.run builds it after the reseller-key check, with a licensed state
 * set here.
 */
class ReceiptFilesTest extends DeviceTestBase {

	/**
	 * Folder of an XML export, relative to the working directory; tearDown deletes it when set.
	 */
	private Path cleanUp;

	@BeforeEach
	void setUp() throws Exception {
		// Framed protocol, on a free port.
		device = new FiscalDeviceStandIn(0);
		device.start();
	}

	@AfterEach
	void tearDown() throws Exception {
		if (cleanUp != null) {
			org.apache.commons.io.FileUtils.deleteDirectory(cleanUp.toFile());
		}
	}

	@Test
	void residentModePrintsEachFileAndAnswersIt() throws Exception {
		start(false, null);
		// 2.50*2 + 6.90 = 11.90, all paid in cash.
		drop("bon1.inp", "S,1,______,_,__;Paine alba;2.50;2;1;1;1;\r\nS,1,______,_,__;Lapte 1L;6.90;1;1;1;2;\r\nT,1,______,_,__;0;11.90;\r\n");
		// bon2 is dropped only after bon1 is answered, so the requests of the two receipts arrive
		// in the order listed below.
		waitFor(() -> nrb("bon1") != null);
		// The K line makes the receipt an invoice for that client code. The sales are 12.00 +
		// 3.50*2 = 19.00, paid first with 10.00 of type 1 and then with type 0 and no amount.
		drop("bon2.inp", "K,1,______,_,__;RO12345678;\r\nS,1,______,_,__;Cafea;12.00;1;1;1;1;\r\n"
				+ "S,1,______,_,__;Apa plata 0.5L;3.50;2;1;1;2;\r\nT,1,______,_,__;1;10.00;\r\nT,1,______,_,__;0;;\r\n");
		waitFor(() -> nrb("bon2") != null);

		assertEquals(List.of("48 1\t0001\t1\t\t\t", "49 Paine alba\t1\t2.5\t2\t0\t\t1\tbuc\t", "49 Lapte 1L\t2\t6.9\t1\t0\t\t1\tbuc\t",
				"53 0\t11.9\t", "56 ", "48 1\t0001\t1\tI\tRO12345678\t", "49 Cafea\t1\t12\t1\t0\t\t1\tbuc\t",
				"49 Apa plata 0.5L\t2\t3.5\t2\t0\t\t1\tbuc\t", "53 1\t10\t", "53 0\t9\t", "56 "), receiptCommands());
		assertTrue(answer("bon1").startsWith("S,1," + device.getSerialNumber() + ",1,Ok;Paine alba;"));
		assertTrue(nrb("bon1").startsWith("OK;Z=1|NR=1|UNIQUE_ID=bon1.inp|"));
		assertTrue(nrb("bon2").startsWith("OK;Z=1|NR=2|UNIQUE_ID=bon2.inp|"));
		// Every processed file has left the watched folder.
		assertEquals(0, in.toFile().list().length);
	}

	@Test
	void dudeModelPrintsOverLanAsWell() throws Exception {
		Properties props = settings(EcrType.Datecs_NOI_2018_FP_700_DUDE, "tcp=127.0.0.1=" + device.getPort());
		props.put("SERIAL_TYPE", SerialLibType.DuDe.name());
		start(EcrType.Datecs_NOI_2018_FP_700_DUDE, props, false, null);
		drop("bon.inp", "S,1,______,_,__;Paine alba;2.50;2;1;1;1;\r\nT,1,______,_,__;0;5.00;\r\n");
		waitFor(() -> nrb("bon") != null);

		assertTrue(appState.driver instanceof ro.ixsanix.ecr.datecsgen4.Dude);
		assertEquals(List.of("48 1\t0001\t1\t\t\t", "49 Paine alba\t1\t2.5\t2\t0\t\t1\tbuc\t", "53 0\t5\t", "56 "), receiptCommands());
	}

	@Test
	void fileWithErrorsIsAnsweredAndNotPrinted() throws Exception {
		start(false, null);
		// 4.00 does not cover the 5.00 sale, so short.inp is answered with Er and never reaches
		// the device.
		drop("short.inp", "S,1,______,_,__;Paine alba;2.50;2;1;1;1;\r\nT,1,______,_,__;0;4.00;\r\n");
		drop("bon.inp", "S,1,______,_,__;Paine alba;2.50;2;1;1;1;\r\nT,1,______,_,__;0;5.00;\r\n");
		waitFor(() -> nrb("bon") != null);

		assertTrue(answer("short").contains(",Er;"));
		assertEquals(null, nrb("short"));
		// Only bon.inp made a receipt.
		assertEquals(1, device.getReceiptNumber());
		assertEquals(List.of("48 1\t0001\t1\t\t\t", "49 Paine alba\t1\t2.5\t2\t0\t\t1\tbuc\t", "53 0\t5\t", "56 "),
				receiptCommands());
	}

	@Test
	void textLinesAloneMakeANonFiscalReceipt() throws Exception {
		start(false, null);
		// P lines without sales make a non-fiscal receipt: 38 opens it, 42 prints each line and 39
		// closes it. The wait is on 39, the last of them.
		drop("text.inp", "P,1,______,_,__;Comanda masa 4;\r\nP,1,______,_,__;Multumim;\r\n");
		waitFor(() -> device.getJournal().stream().anyMatch(r -> r.cmd() == 39));

		assertEquals(List.of("38 1\t", "42 Comanda masa 4\t\t\t\t\t\t\t", "42 Multumim\t\t\t\t\t\t\t", "39 1\t"),
				device.getJournal().stream().filter(r -> r.cmd() >= 38 && r.cmd() <= 42).map(r -> r.cmd() + " " + r.data()).collect(Collectors.toList()));
		// A non-fiscal receipt leaves the fiscal counter at 0.
		assertEquals(0, device.getReceiptNumber());
	}

	@Test
	void singleModeAnswersInTheCommandFileAndWakesTheWaitingRun() throws Exception {
		Path cmd = dir.resolve("bon.txt");
		Files.writeString(cmd, "S,1,______,_,__;Paine alba;2.50;2;1;1;1;\r\nT,1,______,_,__;0;5.00;\r\n");
		Semaphore lock = start(true, cmd.toString());

		// Before printing, the file holds commands, not an answer.
		assertFalse(FiscalReceiptParser.isValidReceipt(cmd.toString()), "a command file, not an answer");
		print(lock, cmd);

		assertTrue(Files.readString(cmd).startsWith("S,1," + device.getSerialNumber() + ",1,Ok;"));
		assertTrue(Files.readString(dir.resolve("bon.nrb")).startsWith("OK;Z=1|NR=1|UNIQUE_ID=bon.txt|"));
		// given again, the answered file is known as an answer and prints nothing
		assertTrue(FiscalReceiptParser.isValidReceipt(cmd.toString()));
		// The file is given again after it was answered.
		appState.processFile(appState.driver, cmd.toFile(), "", null, false);
		// Nothing marks the end here, so the sleep gives the driver time to act before the check
		// that the count stayed 1.
		Thread.sleep(1000);
		assertEquals(1, device.getReceiptNumber());
	}

	@Test
	void singleModeEndsAfterARefusedFileWithItsAnswer() throws Exception {
		Path cmd = dir.resolve("bon.txt");
		Files.writeString(cmd, "S,1,______,_,__;Paine alba;;2;1;1;1;\r\nT,1,______,_,__;0;5.00;\r\n");
		Semaphore lock = start(true, cmd.toString());

		print(lock, cmd);

		assertTrue(Files.readString(cmd).contains(",Er;"), Files.readString(cmd));
		assertFalse(Files.exists(dir.resolve("bon.nrb")));
		// The driver never opened a receipt.
		assertEquals(List.of(), data(48));
	}

	@Test
	void anAnswerWrittenInTheWatchedFileIsNotPrintedAgain() throws Exception {
		Properties props = settings(EcrType.Datecs_NOI_2018_WP_50, "tcp=127.0.0.1=" + device.getPort());
		// The answer is written into the watched file itself, which the watcher then sees changed.
		props.put("answerInTheSameFile", "true");
		start(EcrType.Datecs_NOI_2018_WP_50, props, false, null);
		Path bon = in.resolve("bon.inp");
		Files.writeString(bon, "S,1,______,_,__;Paine alba;2.50;2;1;1;1;\r\nT,1,______,_,__;0;5.00;\r\n");
		waitFor(() -> answer(bon).startsWith("S,1," + device.getSerialNumber()));
		// Gives the watcher time to see the rewritten file; the receipt count must stay 1.
		Thread.sleep(3000);

		assertEquals(1, device.getReceiptNumber());
	}

	/**
	 * Reads a file that may not exist yet or may still be written. Any IOException yields an empty
	 * string, so the polling waitFor keeps going.
	 */
	private static String answer(Path file) {
		try {
			return Files.readString(file);
		} catch (java.io.IOException e) {
			return "";
		}
	}

	@Test
	void xAndZLinesPrintTheReportsAndSaveTheirTotals() throws Exception {
		start(false, null);
		drop("rep.inp", "X,1,______,_,__;\r\nZ,1,______,_,__;\r\n");
		// The wait is on Z.txt, written for the later line.
		waitFor(() -> Files.exists(answers.resolve("Z.txt")));

		// 69 carries X or Z; only the Z raises the device's Z number, to 1.
		assertEquals(List.of("X\t", "Z\t"), data(69));
		assertEquals(1, device.getZNumber());
		assertTrue(Files.exists(answers.resolve("X.txt")));
	}

	@Test
	void zIsRunByItselfOnceADayPassedSinceTheFirstReceipt() throws Exception {
		start(false, null);
		drop("bon1.inp", "S,1,______,_,__;Paine alba;2.50;2;1;1;1;\r\nT,1,______,_,__;0;5.00;\r\n");
		waitFor(() -> nrb("bon1") != null);
		// Moves the device clock two days ahead, past 24 hours since bon1 closed and opened the
		// period, so the device blocks new receipts. The wait makes sure command 61 arrived.
		appState.driver.setDateTime(new java.util.Date(System.currentTimeMillis() + 2 * 24 * 3600 * 1000L));
		waitFor(() -> data(61).size() == 1);

		drop("bon2.inp", "S,1,______,_,__;Paine alba;2.50;2;1;1;1;\r\nT,1,______,_,__;0;5.00;\r\n");
		waitFor(() -> nrb("bon2") != null);

		// The driver ran the Z by itself before bon2, so bon2 falls in period 2.
		assertEquals(List.of("Z\t"), data(69));
		assertTrue(nrb("bon2").startsWith("OK;Z=2|"), nrb("bon2"));
	}

	@Test
	void periodicReportLinesByZRangeAndByDate() throws Exception {
		edition = Edition.fiscalWirePro;
		start(false, null);
		// The first line asks a report by Z numbers 1 to 3, the second one by dates.
		drop("rep.inp", "R,1,______,_,__;0;0;1;3;\r\nR,1,______,_,__;6;0;01-12-26;17-12-26;\r\n");
		// With no Z archived, the device refuses both with ERR_NO_DATA. Only the requests are
		// checked, so the wait is on the later one, 94.
		waitFor(() -> data(94).size() == 1);

		// The Z-number range goes out as 95 with type 0, the date range as 94 with type 1 and the
		// dates unchanged.
		assertEquals(List.of("0\t1\t3\t"), data(95));
		assertEquals(List.of("1\t01-12-26\t17-12-26\t"), data(94));
	}

	@Test
	void xmlExportLineDownloadsTheFilesOfTheZRangeAndCopiesThemOut() throws Exception {
		// R type 2 asks for the XML files of Z 1 to 1, into a folder named like the test
		// directory.
		Path folder = xmlExportAfterOneZ(() -> drop("xml.inp", "R,1,______,_,__;2;0;1;1;" + dir.getFileName() + ";\r\n"));

		List<String> files = List.of(folder.toFile().list());
		// Perioada_raportare.p7b is the save-as name the device gives its period signature file.
		assertTrue(files.contains("Perioada_raportare.p7b"), files.toString());
		assertTrue(files.stream().anyMatch(f -> f.startsWith("Z_") && f.endsWith(".xml")), files.toString());
		assertTrue(files.stream().anyMatch(f -> f.startsWith("OPIS_fiscalwire_RO12345678_" + device.getSerialNumber())), files.toString());
		// The export is also copied under the reportXmlExternalFolderRoot that start sets.
		waitFor(() -> dir.resolve("extern").resolve(dir.getFileName()).resolve("params.json").toFile().exists());
	}

	@Test
	void xmlExportFromTheWindowIsUploadedWhenAsked() throws Exception {
		UploadServerStandIn server = new UploadServerStandIn(0, dir.resolve("uploads"));
		server.start();
		try {
			// Same Z range as the file test, plus upload settings that point at the local server.
			Map<String, Object> params = new HashMap<String, Object>(Map.of("z_start", 1, "z_stop", 1, "report_results_folder",
					dir.getFileName().toString(), "XML_REPORT_URL", "http://127.0.0.1:" + server.getPort() + "/upload",
					"XML_REPORT_UPLOAD_REQUESTED", "true", "XML_REPORT_DESTINATION_EMAIL", "contabil@example.com"));
			xmlExportAfterOneZ(() -> appState.driver.exportXmlReport(params));
			waitFor(() -> server.getUploads().size() == 1);

			UploadServerStandIn.Upload upload = server.getUploads().get(0);
			assertEquals("contabil@example.com", upload.fields().get("recipient"));
			// Two files are uploaded: first one whose name starts with easyAnaf_, the tax code and
			// the serial, then params.json.
			assertEquals("params.json", upload.files().get(1));
			assertTrue(upload.files().get(0).startsWith("easyAnaf_RO12345678_" + device.getSerialNumber()), upload.files().toString());
		} finally {
			server.stop();
			// Removes any easyAnaf_*.zip left in the working directory.
			for (File zip : new File(".").listFiles((d, n) -> n.startsWith("easyAnaf_") && n.endsWith(".zip"))) {
				zip.delete();
			}
		}
	}

	/**
	 * Lets the export action throw checked exceptions, which Runnable does not allow.
	 */
	private interface Step {
		void run() throws Exception;
	}

	/** Prints a receipt and a Z, runs the export step, and waits for its folder; the folder is deleted after the test. */
	private Path xmlExportAfterOneZ(Step export) throws Exception {
		edition = Edition.fiscalWirePro;
		start(false, null);
		// The export range needs an archived Z, hence a receipt and a Z first; an empty range is
		// refused with ERR_NO_DATA.
		drop("z.inp", "S,1,______,_,__;Paine alba;2.50;2;1;1;1;\r\nT,1,______,_,__;0;5.00;\r\nZ,1,______,_,__;\r\n");
		waitFor(() -> device.getZNumber() == 1);
		Path folder = Path.of("XMLREPORTS", dir.getFileName().toString());
		// Set before the export runs, so the folder is deleted even if the wait below fails.
		cleanUp = folder;
		export.run();
		waitFor(() -> Files.exists(folder.resolve("params.json")));
		return folder;
	}

	@Test
	void copyCashAndDisplayLines() throws Exception {
		edition = Edition.fiscalWirePro;
		start(false, null);
		// D asks for a copy of the receipt just printed.
		drop("bon.inp", "S,1,______,_,__;Paine alba;2.50;2;1;1;1;\r\nT,1,______,_,__;0;5.00;\r\nD,1,______,_,__;\r\n");
		// Cash in of 100, cash out of 30, then a display line.
		drop("cash.inp", "I,1,______,_,__;0;100.00;\r\nI,1,______,_,__;1;30.00;\r\nV,1,______,_,__;1;Total 5.00;\r\n");
		waitFor(() -> data(35).size() == 1);

		// The copy is journal print option 3 for number 1, where type 0 matches by receipt number.
		assertEquals(List.of("3\t1\t0\t"), data(125));
		// 5.00 paid in cash + 100 - 30 = 75.
		assertEquals(75.0, device.getCash(), 0.001);
		assertEquals(List.of("Total 5.00\t"), data(35));
	}

	@Test
	void journalPrintAndDateSettingFromTheWindowReachTheDevice() throws Exception {
		start(false, null);
		// Option 13 for Z 1 to 1. The device refuses it because its journal is empty, and only the
		// request is checked.
		appState.driver.printJournal(new HashMap<String, Object>(Map.of("NR_Z", 1)));
		appState.driver.setDateTime(DateFormats.dateTimeFormat.parse("15-03-27 10:20:30"));
		// The wait is on 61, sent after 125.
		waitFor(() -> data(61).size() == 1);

		assertEquals(List.of("13\t1\t1\t"), data(125));
		assertEquals(List.of("15-03-27 10:20:30\t"), data(61));
	}

	@Test
	void clientFiscalCodeFromTheWindowOpensTheNextReceiptBare() throws Exception {
		start(false, null);
		// as SetFiscalCodeListener stores it
		appState.userFiscalCode = "CUI RO12345678";
		// The code stored on the state must reach the open of this receipt.
		drop("bon.inp", "S,1,______,_,__;Paine alba;2.50;2;1;1;1;\r\nT,1,______,_,__;0;5.00;\r\n");
		waitFor(() -> nrb("bon") != null);

		// The CUI prefix is dropped: only the code reaches 48, as an invoice.
		assertEquals(List.of("1\t0001\t1\tI\tRO12345678\t"), data(48));
	}

	private List<String> data(int command) {
		// Data of every logged request with that command, in arrival order.
		return device.getJournal().stream().filter(r -> r.cmd() == command).map(FiscalDeviceStandIn.Received::data).collect(Collectors.toList());
	}

	/** Commands of the receipts on the device: open (48) to close (56). */
	private List<String> receiptCommands() {
		// Drops 50, the VAT-rate read that can fall between open and close.
		return commands(48, 56).stream().filter(c -> !c.startsWith("50 ")).collect(Collectors.toList());
	}

	/** Resident mode, or single mode answering in answerFile, on the WP-50 stand-in. */
	private Semaphore start(boolean singleMode, String answerFile) throws Exception {
		Properties props = settings(EcrType.Datecs_NOI_2018_WP_50, "tcp=127.0.0.1=" + device.getPort());
		// The root keeps a trailing separator.
		props.put("reportXmlExternalFolderRoot", dir.resolve("extern") + File.separator);
		return start(EcrType.Datecs_NOI_2018_WP_50, props, singleMode, answerFile);
	}
}
