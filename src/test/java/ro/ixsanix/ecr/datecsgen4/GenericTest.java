/*
 * Builds the datecsgen4 Generic driver from properties without starting it, plus a ReceiptPrinter2
 * whose answer goes to raspuns.txt, then feeds command text through printReceipt. Results are read
 * from the job left in the driver's receiptQueue and from whether the answer file appeared. setUp
 * adds two feature flags to the private list of the LicenseManager singleton and creates fresh
 * AppState VAT tables; tearDown takes the flags out again and deletes the queue file. The serial
 * argument decides prevalidation: null means no device has been detected, while "DB0000000001"
 * makes the prevalidation set in setUp apply.
 */
package ro.ixsanix.ecr.datecsgen4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.ixsanix.ecr.EcrMainDaemon;
import sun.misc.Unsafe;
import unnamed.AppState;
import unnamed.Command2;
import unnamed.EcrType;
import unnamed.FeatureFlag;
import unnamed.HeadlessEcrCallbacks;
import unnamed.LicenseManager;
import unnamed.PaymentCommand2;
import unnamed.ReceiptJob;
import unnamed.ReceiptPrinter2;
import unnamed.TextCommand;

/**
 * A command file handed to the datecsgen4 driver (built as EcrFactory builds it, not started),
 * with prevalidation on: the answer file and the job queued for the device.
 */
class GenericTest {

	/**
	 * The list belongs to a singleton shared by every test in the JVM, so tearDown must remove
	 * exactly these flags again.
	 */
	private static final List<FeatureFlag> FEATURES = List.of(FeatureFlag.bonLimit300Disabled, FeatureFlag.prevalidareBonEnabled);
	/**
	 * A relative path, so it lies in the working directory; its suffix matches ecrId 97 set in
	 * setUp, and deleting it after each test keeps anything stored there from reaching the next
	 * test.
	 */
	private static final Path QUEUE = Path.of("_datecs_gen4_persistent_product_list_97");

	@TempDir
	Path dir;
	private Generic generic;
	private Path answer;
	private ReceiptPrinter2 printer;

	@SuppressWarnings("unchecked")
	private static List<FeatureFlag> features() throws Exception {
		// Reflection reaches the singleton's private field; the tests add to and remove from the
		// returned list directly, so it must be the live, mutable list.
		Field f = LicenseManager.class.getDeclaredField("features");
		f.setAccessible(true);
		return (List<FeatureFlag>) f.get(LicenseManager.getInstance());
	}

	@BeforeEach
	void setUp() throws Exception {
		features().addAll(FEATURES);
		AppState state = AppState.createInstance(new String[0]);
		// Rate 19 maps to VAT position 1 and rate 9 to position 2, with position 2 disabled; the
		// remap of class 7 to "19%" below therefore lands on position 1.
		state.rateMap = new HashMap<Double, Integer>(Map.of(19.0, 1, 9.0, 2));
		state.vatPositionEnabled = new HashMap<Integer, Boolean>(Map.of(1, true, 2, false));
		Properties props = new Properties();
		props.put("ecrPort", "tcp=127.0.0.1=1");
		props.put("ecrId", "97");
		props.put("headless", "true");
		props.put("PREVALIDARE_TYPE", "REJECT_BONURI_ERONATE");
		generic = new Generic();
		generic.loadProperties(props);
		// startPrinting is never called, so each job printReceipt queues stays in receiptQueue for
		// the test to take out.
		generic.initDriver(false);
		answer = dir.resolve("raspuns.txt");
		// the daemon object as run holds it once the reseller key passed; its constructor is that check
		Field f = Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		// allocateInstance runs no constructor at all, so every field of this daemon holds its
		// default value.
		EcrMainDaemon daemon = (EcrMainDaemon) ((Unsafe) f.get(null)).allocateInstance(EcrMainDaemon.class);
		printer = new ReceiptPrinter2(false, props, null, null, null, null, null, true, answer.toString(), daemon, "REJECT_BONURI_ERONATE",
				new HeadlessEcrCallbacks());
	}

	@AfterEach
	void tearDown() throws Exception {
		features().removeAll(FEATURES);
		Files.deleteIfExists(QUEUE);
	}

	private void receive(String content) {
		// Passes a detected serial, so prevalidation runs, with empty VAT remapping and no payment
		// remapping.
		generic.printReceipt(content, "bon1.txt", EcrType.Datecs_NOI_2018_WP_50, "DB0000000001", printer, null, new HashMap<String, String>(), null);
	}

	@Test
	void windowsFileKeepsTheAmountOfItsLastLine() {
		// before the device is detected (no serial) nothing is prevalidated; CRLF lines, the last
		// one without its closing ';'
		generic.printReceipt("S,1,______,_,__;Paine;2.50;2;1;1;1;\r\nT,1,______,_,__;1;3.00;\r\nT,1,______,_,__;0;10.00\r\n", "bon1.txt",
				EcrType.Datecs_NOI_2018_WP_50, null, printer, null, new HashMap<String, String>(), null);

		// The payment amounts come out as 3.0 and 10.0, so the last line's 10.00 is read even
		// though the ';' after it is missing.
		ReceiptJob job = (ReceiptJob) generic.driver.receiptQueue.getBon();
		assertEquals(List.of(3.0, 10.0), job.getBonVector().stream().filter(c -> c instanceof PaymentCommand2)
				.map(c -> ((PaymentCommand2) c).getSumAmount()).collect(Collectors.toList()));
		// No answer file is written on this path.
		assertFalse(Files.exists(answer));
	}

	@Test
	void answerFileFedBackIsNeitherAnsweredNorPrinted() {
		// Each line's header carries a serial, a number and "Ok", as in an answer file; such input
		// queues nothing and writes no answer.
		receive("S,1,123456,1,Ok;Paine;2.50;2;1;1;1;\r\nT,1,123456,2,Ok;0;5.00;\r\n");

		assertFalse(Files.exists(answer));
		assertEquals(0, generic.driver.receiptQueue.getQueBoonSize());
	}

	@Test
	void discountsAndRemappedCodesGoOutOnTheSaleAndPaymentCommands() {
		// Payment remap {3→0} turns the T line's type 3 into 0, and VAT remap {"7"→"19%"} resolves
		// through rateMap to position 1.
		generic.printReceipt("S,1,______,_,__;Ciocolata;5.00;3;1;1;7;\r\nC,1,______,_,__;1;10;\r\nS,1,______,_,__;Suc;4.00;1;1;1;1;\r\n"
				+ "C,1,______,_,__;3;0.50;\r\nT,1,______,_,__;3;20.00;\r\n", "bon1.txt", EcrType.Datecs_NOI_2018_WP_50, "DB0000000001", printer,
				Map.of(3, 0), Map.of("7", "19%"), null);

		// Discount type 1 with 10 appears on Ciocolata's sale as fields 2 and -10, and type 3 with
		// 0.50 appears on Suc's as 4 and -0.5; the last command carries no data.
		ReceiptJob job = (ReceiptJob) generic.driver.receiptQueue.getBon();
		// class 7 printed at 19 % (position 1), a meal ticket paid as cash
		assertEquals(List.of("1\t0001\t1\t\t\t", "Ciocolata\t1\t5\t3\t2\t-10\t1\tbuc\t", "Suc\t1\t4\t1\t4\t-0.5\t1\tbuc\t", "0\t20\t", ""),
				job.getBonVector().stream().map(c -> new String(((Command2) c).buildData())).collect(Collectors.toList()));
	}

	@Test
	void withoutTheFiscalCodeFeatureADescriptionAfterASalePrintsUnlessItHoldsALongNumber() {
		receive("S,1,______,_,__;Paine;2.50;2;1;1;1;\r\nP,1,______,_,__;Feliata 500g;\r\nS,1,______,_,__;Lapte;6.90;1;1;1;1;\r\n"
				+ "P,1,______,_,__;Lot 1234567;\r\nT,1,______,_,__;0;11.90;\r\n");

		ReceiptJob job = (ReceiptJob) generic.driver.receiptQueue.getBon();
		// Neither added flag is the fiscal-code feature: "Feliata 500g" becomes a text command,
		// while "Lot 1234567" does not.
		assertEquals(List.of("Feliata 500g"), job.getBonVector().stream().filter(c -> c instanceof TextCommand)
				.map(c -> new String(((Command2) c).buildData()).trim()).collect(Collectors.toList()));
	}
}
