package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ro.ixsanix.ecr.EcrMainDaemon;
import ro.ixsanix.ecr.stub.FiscalDeviceStandIn;
import sun.misc.Unsafe;

/**
 * Job J4: the datecsgen4 driver started as EcrMainDaemon.run starts it after the reseller-key
 * check, connected over LAN to the fiscal device stand-in.
 */
class DeviceDetectionTest {

	/** Files the driver writes in the working directory; saved before and put back after. */
	private static final String[] WORK_FILES = { "tva_mapping.bin", "_datecs_gen4_persistent_product_list",
			"_datecs_gen4_persistent_feedback_list" };
	/** Created empty by the licence loading when missing. */
	private static final Path LICENSES = Path.of("licenses");

	private final Map<String, byte[]> saved = new HashMap<String, byte[]>();
	private FiscalDeviceStandIn device;
	private AppState appState;
	private boolean licensesExisted;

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
		device = new FiscalDeviceStandIn(0);
		device.start();
	}

	@AfterEach
	void tearDown() throws Exception {
		if (appState != null && appState.driver != null) {
			appState.driver.onEnd();
		}
		device.stop();
		EcrFactory.devicePropertiesCache.remove(EcrType.Datecs_NOI_2018_WP_50.getDriverClass());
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
	void connectReadsSerialTaxCodeAndVatRatesOfTheDevice() throws Exception {
		startDriver();
		waitFor(() -> appState.fiscalNumber != null);

		assertEquals(device.getSerialNumber(), appState.fiscalNumber);
		assertEquals("12345678", AppState.getCif());
		Map<Integer, Double> rates = (Map<Integer, Double>) Dialogs.readObjectFromFile("tva_mapping.bin");
		double[] expected = device.getVatRates();
		assertEquals(expected.length, rates.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], rates.get(i + 1));
		}
	}

	@Test
	void receiptLeftOpenOnTheDeviceIsCancelledOnConnect() throws Exception {
		try (Socket s = new Socket("127.0.0.1", device.getPort())) {
			s.getOutputStream().write(new OperatorLoginCommand(1, "0001", 1, false, "", "").getBytes(1));
			InputStream in = s.getInputStream();
			while (in.read() != 0x03) {
			}
		}
		assertTrue(device.isReceiptOpen());

		startDriver();
		waitFor(() -> !device.isReceiptOpen());

		// closing fails three times (nothing sold), then the receipt is cancelled
		List<Integer> commands = device.getJournal().stream().map(FiscalDeviceStandIn.Received::cmd).toList();
		assertEquals(List.of(56, 56, 56, 60), commands.subList(commands.size() - 4, commands.size()));
		assertEquals(0, device.getReceiptNumber());
	}

	private void startDriver() throws Exception {
		Properties props = new Properties();
		props.put("ECR_TYPE", EcrType.Datecs_NOI_2018_WP_50.name());
		props.put("ecrPort", "tcp=127.0.0.1=" + device.getPort());
		props.put("SERIAL_TYPE", SerialLibType.PureJava.name());
		props.put("headless", "true");
		props.put("speedRemapping", "9=6");
		String driverClass = EcrType.Datecs_NOI_2018_WP_50.getDriverClass();
		EcrFactory.devicePropertiesCache.put(driverClass, props);
		appState = AppState.createInstance(new String[] { "-ecrType", driverClass });
		appState.settings = EcrType.Datecs_NOI_2018_WP_50;
		appState.properties = props;
		appState.driver.onResult(new CashRegisterDetectListener(daemonPastResellerCheck(), appState));
		appState.driver.startPrinting();
	}

	/** The daemon object as run holds it once the reseller key passed; its constructor is that check. */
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
