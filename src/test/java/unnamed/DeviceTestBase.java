package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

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
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import ro.ixsanix.ecr.EcrMainDaemon;
import ro.ixsanix.ecr.stub.FiscalDeviceStandIn;
import sun.misc.Unsafe;

/**
 * A driver built as EcrMainDaemon.run builds it after the reseller-key check, against the device
 * stand-in that the test starts, with the licensed state set here. The files the drivers write in
 * the working directory are put back after each test.
 */
abstract class DeviceTestBase {

	private static final String[] WORK_FILES = { "tva_mapping.bin", "_datecs_gen4_persistent_product_list",
			"_datecs_gen4_persistent_feedback_list", "_datecs_gen3_persistent_list", "_datecs_gen3_persistent_list_seq_" };
	/** Created empty by the licence loading when missing. */
	private static final Path LICENSES = Path.of("licenses");

	@TempDir
	Path dir;
	Path in, moved, answers;
	FiscalDeviceStandIn device;
	AppState appState;
	Edition edition = Edition.fiscalWireBasic;
	private FileWatcherThread watcher;
	private final Map<String, byte[]> saved = new HashMap<String, byte[]>();
	private boolean licensesExisted;

	@BeforeEach
	void saveWorkFiles() throws Exception {
		licensesExisted = Files.exists(LICENSES);
		for (String name : WORK_FILES) {
			Path p = Path.of(name);
			if (Files.exists(p)) {
				saved.put(name, Files.readAllBytes(p));
				Files.delete(p);
			}
		}
		in = Files.createDirectory(dir.resolve("bonuri"));
		moved = Files.createDirectory(dir.resolve("executate"));
		answers = Files.createDirectory(dir.resolve("raspuns"));
	}

	@AfterEach
	void restoreWorkFiles() throws Exception {
		if (watcher != null) {
			watcher.stop();
		}
		if (appState != null && appState.driver != null) {
			appState.driver.stopDriver();
		}
		if (device != null) {
			device.stop();
		}
		Thread.sleep(300);
		setLicense(null);
		if (appState != null && appState.ecrType != null) {
			EcrFactory.devicePropertiesCache.remove(appState.ecrType.getDriverClass());
		}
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

	/** The settings run fills in for the model, the port pointing at the stand-in. */
	static Properties settings(EcrType type, String port) {
		Properties props = new Properties();
		props.put("ECR_TYPE", type.name());
		props.put("ecrPort", port);
		props.put("SERIAL_TYPE", SerialLibType.PureJava.name());
		props.put("headless", "true");
		props.put("speedRemapping", "9=6");
		props.put("nrLogic", "1");
		props.put("priceForcedDigits", "2");
		props.put("paymentForcedDigits", "2");
		props.put("incarcaForcedDigits", "2");
		props.put("PREVALIDARE_TYPE", PrevalidationType.CORECTEAZA_BONURI_DACA_SE_POATE.name());
		return props;
	}

	/**
	 * What run builds after the reseller-key check, in resident mode (files dropped in 'in') or in
	 * single mode (answers in answerFile); returns the monitor single mode waits on.
	 */
	Semaphore start(EcrType type, Properties props, boolean singleMode, String answerFile) throws Exception {
		String driverClass = type.getDriverClass();
		EcrFactory.devicePropertiesCache.put(driverClass, props);
		appState = AppState.createInstance(new String[] { "-ecrType", driverClass });
		appState.paymentRemapping = new Hashtable<Integer, Integer>();
		appState.tvaRemapping = new Hashtable<String, String>();
		PropertyStore store = new HeadlessEcrCallbacks();
		EcrMainDaemon daemon = daemonPastResellerCheck();
		appState.listener = new EcrLogger(daemon, store, props);
		appState.ecrType = type;
		appState.properties = props;
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat time = new SimpleDateFormat("HH-mm-ss");
		String pattern = "%%file%%__%%date%%__%%time%%.txt";
		Semaphore lock = new Semaphore(0);
		appState.fileConfig = new ReceiptPrinter2(!singleMode, props, in.toString(), answers.toFile(), pattern, date, time, singleMode, answerFile,
				daemon, props.getProperty("PREVALIDARE_TYPE"), store);
		appState.driver.setDetectionListener(new CashRegisterDetectListener(daemon, appState));
		appState.driver.addReceiptWriter(new ReceiptWriter(date, time, !singleMode, answers.toFile(), singleMode, pattern, answerFile, lock));
		appState.driver.startPrinting();
		waitFor(() -> appState.fiscalNumber != null);
		setLicense(edition);
		if (!singleMode) {
			// as run: an answer in the command file leaves it in place
			File moveTo = Boolean.parseBoolean(props.getProperty("answerInTheSameFile")) ? null : moved.toFile();
			watcher = new FileWatcherThread(appState, ".inp,.bon", in.toFile(), "", 500, appState.driver, moveTo);
			watcher.setDaemon(true);
			watcher.start();
		}
		return lock;
	}

	/** The end of run in single mode: the file is processed and run waits for its answer. */
	void print(Semaphore lock, Path cmd) throws Exception {
		appState.processFile(appState.driver, cmd.toFile(), "", null, false);
		assertTrue(lock.tryAcquire(30, TimeUnit.SECONDS), "single mode did not end");
	}

	/** A command file dropped into the watched folder, once it has been moved out. */
	void drop(String name, String content) throws Exception {
		Path tmp = dir.resolve(name + ".tmp");
		Files.writeString(tmp, content);
		Files.move(tmp, in.resolve(name));
		waitFor(() -> Files.exists(moved.resolve(name)));
	}

	/** The commands the device received with codes in the range, as "code data". */
	List<String> commands(int from, int to) {
		return device.getJournal().stream().filter(r -> r.cmd() >= from && r.cmd() <= to).map(r -> r.cmd() + " " + r.data())
				.collect(Collectors.toList());
	}

	String answer(String name) {
		return read(name, ".txt");
	}

	String nrb(String name) {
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

	/** The licensed state a valid licence file would give, set from the tests alone. */
	static void setLicense(Edition edition) throws Exception {
		Method m = LicenseManager.class.getDeclaredMethod("setLicense", Edition.class, LicenseState.class);
		m.setAccessible(true);
		m.invoke(LicenseManager.getInstance(), edition, null);
		LicenseManager.getInstance().licenseType = edition;
	}

	/** The daemon object as run holds it once the reseller key passed; its constructor is that check. */
	static EcrMainDaemon daemonPastResellerCheck() throws Exception {
		Field f = Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		return (EcrMainDaemon) ((Unsafe) f.get(null)).allocateInstance(EcrMainDaemon.class);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), "not reached within 30 s");
	}
}
