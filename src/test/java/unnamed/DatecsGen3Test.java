package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.ixsanix.ecr.EcrMainDaemon;
import ro.ixsanix.ecr.stub.FiscalDeviceStandIn;
import sun.misc.Unsafe;

/**
 * Job J18: command files, X, Z and cash on a DP-25 (datecsgen3 driver over LAN) built as
 * EcrMainDaemon.run builds it after the reseller-key check, with the device stand-in in
 * old-protocol mode.
 */
class DatecsGen3Test {

	private static final String[] WORK_FILES = { "_datecs_gen3_persistent_list", "_datecs_gen3_persistent_list_seq_", "tva_mapping.bin" };
	private static final Path LICENSES = Path.of("licenses");

	@TempDir
	Path dir;
	private final Map<String, byte[]> saved = new HashMap<String, byte[]>();
	private FiscalDeviceStandIn device;
	private AppState appState;
	private FileWatcherThread watcher;
	private boolean licensesExisted;
	private Path in, moved, answers;

	@BeforeEach
	void setUp() throws Exception {
		licensesExisted = Files.exists(LICENSES);
		for (String name : WORK_FILES) {
			Path p = Path.of(name);
			if (Files.exists(p)) {
				saved.put(name, Files.readAllBytes(p));
				Files.delete(p);
			}
		}
		device = new FiscalDeviceStandIn(0, true);
		device.start();
		in = Files.createDirectory(dir.resolve("bonuri"));
		moved = Files.createDirectory(dir.resolve("executate"));
		answers = Files.createDirectory(dir.resolve("raspuns"));
	}

	@AfterEach
	void tearDown() throws Exception {
		if (watcher != null) {
			watcher.stop();
		}
		if (appState != null && appState.driver != null) {
			appState.driver.onEnd();
		}
		device.stop();
		Thread.sleep(300);
		setLicense(null);
		EcrFactory.devicePropertiesCache.remove(EcrType.Datecs_DP25.getDriverClass());
		for (String name : WORK_FILES) {
			Path p = Path.of(name);
			Files.deleteIfExists(p);
			if (saved.containsKey(name)) {
				Files.write(p, saved.get(name));
			}
		}
		if (!licensesExisted) {
			Files.deleteIfExists(LICENSES);
		}
	}

	@Test
	void receiptFileXZAndCashReachTheDevice() throws Exception {
		start();
		assertEquals(device.getSerialNumber(), appState.fiscalNumber);
		assertEquals("12345678", AppState.getCif());

		drop("bon1.inp", "S,1,______,_,__;Paine alba;2.50;2;1;1;1;\r\nS,1,______,_,__;Lapte 1L;6.90;1;1;1;2;\r\nT,1,______,_,__;0;11.90;\r\n");
		waitFor(() -> nrb("bon1") != null);
		assertEquals(List.of("48 1,0001,1", "49 Paine alba\tA2.5*2", "49 Lapte 1L\tB6.9*1", "53 \tP11.9", "56 "), commands(48, 56));
		assertTrue(answer("bon1").startsWith("S,1," + device.getSerialNumber() + ",1,Ok;Paine alba;"));
		assertTrue(nrb("bon1").startsWith("OK;Z=1|NR=1|UNIQUE_ID=bon1.inp|"), nrb("bon1"));

		appState.driver.onStart();
		appState.driver.onAmount(100);
		appState.driver.onAmount(-30);
		appState.driver.onStop();
		waitFor(() -> device.getZNumber() == 1);
		// the Z report keeps the device busy (SYN) a while after it is counted
		Thread.sleep(FiscalDeviceStandIn.REPORT_MILLIS + 300);
		assertEquals(List.of("69 2", "70 100", "70 -30", "69 0"), commands(69, 70));
		assertEquals(0.0, device.getCash(), 0.001);
	}

	@Test
	void lostRepliesAreAskedAgainWithTheSameSequenceAndNotRunTwice() throws Exception {
		start();
		device.loseReplies(2);
		// a value discount on the item; the payment without amount pays the rest
		drop("bon.inp", "S,1,______,_,__;Paine alba;2.50;2;1;1;1;\r\nC,1,______,_,__;3;1.00;\r\nT,1,______,_,__;0;;\r\n");
		waitFor(() -> nrb("bon") != null);

		assertEquals(List.of("48 1,0001,1", "49 Paine alba\tA2.5*2;-1", "53 \tP4", "56 "), commands(48, 56));
		assertEquals(1, commands(62, 62).size());
		assertEquals(1, device.getReceiptNumber());
	}

	private List<String> commands(int from, int to) {
		return device.getJournal().stream().filter(r -> r.cmd() >= from && r.cmd() <= to).map(r -> r.cmd() + " " + r.data())
				.collect(Collectors.toList());
	}

	private void drop(String name, String content) throws Exception {
		Path tmp = dir.resolve(name + ".tmp");
		Files.writeString(tmp, content);
		Files.move(tmp, in.resolve(name));
		waitFor(() -> Files.exists(moved.resolve(name)));
	}

	private String answer(String name) {
		return read(name, ".txt");
	}

	private String nrb(String name) {
		return read(name, ".nrb");
	}

	private String read(String name, String extension) {
		File[] files = answers.toFile().listFiles((d, n) -> n.startsWith(name + "__") && n.endsWith(extension));
		try {
			return files == null || files.length == 0 ? null : Files.readString(files[0].toPath());
		} catch (Exception e) {
			return null;
		}
	}

	/** What run builds after the reseller-key check, in resident mode. */
	private void start() throws Exception {
		Properties props = new Properties();
		props.put("ECR_TYPE", EcrType.Datecs_DP25.name());
		props.put("ecrPort", "tcp=127.0.0.1=" + device.getPort());
		props.put("SERIAL_TYPE", SerialLibType.PureJava.name());
		props.put("headless", "true");
		props.put("nrLogic", "1");
		props.put("priceForcedDigits", "2");
		props.put("paymentForcedDigits", "2");
		props.put("incarcaForcedDigits", "2");
		props.put("PREVALIDARE_TYPE", PrevalidationType.CORECTEAZA_BONURI_DACA_SE_POATE.name());
		String driverClass = EcrType.Datecs_DP25.getDriverClass();
		EcrFactory.devicePropertiesCache.put(driverClass, props);
		appState = AppState.createInstance(new String[] { "-ecrType", driverClass });
		appState.vatRates = new java.util.Hashtable<Integer, Integer>();
		appState.extraParams = new java.util.Hashtable<String, String>();
		PropertyStore store = new HeadlessEcrCallbacks();
		EcrMainDaemon daemon = daemonPastResellerCheck();
		appState.listener = new EcrLogger(daemon, store, props);
		appState.settings = EcrType.Datecs_DP25;
		appState.properties = props;
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat time = new SimpleDateFormat("HH-mm-ss");
		String pattern = "%%file%%__%%date%%__%%time%%.txt";
		appState.fileConfig = new ReceiptPrinter2(true, props, in.toString(), answers.toFile(), pattern, date, time, false, null, daemon,
				PrevalidationType.CORECTEAZA_BONURI_DACA_SE_POATE.name(), store);
		appState.driver.onResult(new CashRegisterDetectListener(daemon, appState));
		appState.driver.onEvent(new ReceiptWriter(date, time, true, answers.toFile(), false, pattern, null, new Object()));
		appState.driver.startPrinting();
		waitFor(() -> appState.fiscalNumber != null);
		setLicense(Edition.fiscalWireBasic);
		watcher = new FileWatcherThread(appState, ".inp", in.toFile(), "", 500, appState.driver, moved.toFile());
		watcher.setDaemon(true);
		watcher.start();
	}

	private static void setLicense(Edition edition) throws Exception {
		Method m = LicenseManager.class.getDeclaredMethod("setLicense", Edition.class, LicenseState.class);
		m.setAccessible(true);
		m.invoke(LicenseManager.getInstance(), edition, null);
		LicenseManager.getInstance().licenseType = edition;
	}

	private static EcrMainDaemon daemonPastResellerCheck() throws Exception {
		Field f = Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		return (EcrMainDaemon) ((Unsafe) f.get(null)).allocateInstance(EcrMainDaemon.class);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), "not reached within 30 s");
	}
}
