package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.ixsanix.ecr.EcrMainDaemon;
import ro.ixsanix.ecr.datecs.NewMP55;
import ro.ixsanix.ecr.stub.FiscalDeviceStandIn;
import sun.misc.Unsafe;

/**
 * Job J19: command files on a Datecs MP-55 (datecs.NewMP55) over a serial port, built as
 * EcrMainDaemon.run builds it after the reseller-key check, in single mode. The serial port is a
 * virtual one made by socat, joined to the device stand-in in old-protocol mode.
 */
class NewMP55Test {

	private static final String[] WORK_FILES = { "_datecs_gen3_persistent_list", "_datecs_gen3_persistent_list_seq_", "tva_mapping.bin" };
	private static final Path LICENSES = Path.of("licenses");

	@TempDir
	Path dir;
	private final Map<String, byte[]> saved = new HashMap<String, byte[]>();
	private FiscalDeviceStandIn device;
	private Process socat;
	private AppState appState;
	private boolean licensesExisted;

	@BeforeEach
	void setUp() throws Exception {
		assumeTrue(Stream.of(System.getenv("PATH").split(File.pathSeparator)).anyMatch(d -> Files.isExecutable(Path.of(d, "socat"))), "socat absent");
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
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("ttyV0"), "tcp:127.0.0.1:" + device.getPort()).start();
		waitFor(() -> Files.exists(dir.resolve("ttyV0")));
	}

	@AfterEach
	void tearDown() throws Exception {
		if (device == null) {
			return;
		}
		if (appState != null && appState.driver != null) {
			Field worker = NewMP55.class.getDeclaredField("mp55");
			worker.setAccessible(true);
			((EcrDriver) worker.get(appState.driver)).stopDriver();
		}
		socat.destroy();
		device.stop();
		setLicense(null);
		EcrFactory.devicePropertiesCache.remove(EcrType.Datecs_MP55.getDriverClass());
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
	void commandFileIsPrintedOverTheSerialPortAndAnswered() throws Exception {
		Path cmd = dir.resolve("bon.txt");
		Files.writeString(cmd, "S,1,______,_,__;Paine alba;2.50;2;1;1;1;\r\nS,1,______,_,__;Lapte 1L;6.90;1;1;1;2;\r\nT,1,______,_,__;0;11.90;\r\n");
		Object lock = start(cmd);
		// detection went through CashRegisterDetectListener
		assertEquals(device.getSerialNumber(), appState.fiscalNumber);

		print(lock, cmd);

		assertEquals(List.of("48 1,0001,1", "49 Paine alba\tA2.5*2", "49 Lapte 1L\tB6.9*1", "53 \tP11.9", "56 "), commands(48, 56));
		assertTrue(Files.readString(cmd).startsWith("S,1," + device.getSerialNumber() + ",1,Ok;Paine alba;"));
		assertTrue(Files.readString(dir.resolve("bon.nrb")).startsWith("OK;Z=1|NR=1|UNIQUE_ID=bon.txt|"));
	}

	@Test
	void discountGoesOnTheLastSaleAndPaymentCodesAreRemapped() throws Exception {
		Path cmd = dir.resolve("bon.txt");
		Files.writeString(cmd, "S,1,______,_,__;Paine alba;2.50;2;1;1;1;\r\nC,1,______,_,__;3;1.00;\r\nT,1,______,_,__;1;4.00;\r\n");
		Object lock = start(cmd);
		// paymentRemapping=1=3
		appState.vatRates = new Hashtable<Integer, Integer>(Map.of(1, 3));

		print(lock, cmd);

		assertEquals(List.of("49 Paine alba\tA2.5*2;-1", "53 \tD4"), commands(49, 53));
		assertTrue(Files.readString(dir.resolve("bon.nrb")).startsWith("OK;Z=1|NR=1|"));
	}

	private void print(Object lock, Path cmd) throws Exception {
		synchronized (lock) {
			appState.processFile(appState.driver, cmd.toFile(), "", null, false);
			lock.wait(30000);
		}
	}

	private List<String> commands(int from, int to) {
		return device.getJournal().stream().filter(r -> r.cmd() >= from && r.cmd() <= to).map(r -> r.cmd() + " " + r.data())
				.collect(Collectors.toList());
	}

	/** What run builds after the reseller-key check, in single mode; returns the monitor it waits on. */
	private Object start(Path cmd) throws Exception {
		Properties props = new Properties();
		props.put("ECR_TYPE", EcrType.Datecs_MP55.name());
		props.put("ecrPort", dir.resolve("ttyV0").toString());
		props.put("ecrSpeed", "9600");
		props.put("SERIAL_TYPE", SerialLibType.PureJava.name());
		props.put("headless", "true");
		props.put("nrLogic", "1");
		props.put("priceForcedDigits", "2");
		props.put("paymentForcedDigits", "2");
		props.put("incarcaForcedDigits", "2");
		props.put("PREVALIDARE_TYPE", PrevalidationType.CORECTEAZA_BONURI_DACA_SE_POATE.name());
		String driverClass = EcrType.Datecs_MP55.getDriverClass();
		EcrFactory.devicePropertiesCache.put(driverClass, props);
		appState = AppState.createInstance(new String[] { "-ecrType", driverClass });
		appState.vatRates = new Hashtable<Integer, Integer>();
		appState.extraParams = new Hashtable<String, String>();
		PropertyStore store = new HeadlessEcrCallbacks();
		EcrMainDaemon daemon = daemonPastResellerCheck();
		appState.listener = new EcrLogger(daemon, store, props);
		appState.settings = EcrType.Datecs_MP55;
		appState.properties = props;
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat time = new SimpleDateFormat("HH-mm-ss");
		String pattern = "%%file%%__%%date%%__%%time%%.txt";
		Object lock = new Object();
		appState.fileConfig = new ReceiptPrinter2(false, props, dir.toString(), dir.toFile(), pattern, date, time, true, cmd.toString(), daemon,
				PrevalidationType.CORECTEAZA_BONURI_DACA_SE_POATE.name(), store);
		appState.driver.onResult(new CashRegisterDetectListener(daemon, appState));
		appState.driver.onEvent(new ReceiptWriter(date, time, false, dir.toFile(), true, pattern, cmd.toString(), lock));
		appState.driver.startPrinting();
		waitFor(() -> appState.fiscalNumber != null);
		setLicense(Edition.fiscalWireBasic);
		return lock;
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
