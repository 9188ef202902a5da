package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import ro.ixsanix.ecr.stub.FiscalDeviceStandIn;

/**
 * Job J4: the datecsgen4 driver started as EcrMainDaemon.run starts it after the reseller-key
 * check, connected over LAN to the fiscal device stand-in; no licence, as on a real start here.
 */
class DeviceDetectionTest extends DeviceTestBase {

	@BeforeEach
	void setUp() throws Exception {
		// Null overrides the base class's default edition, so the licence set after detection is
		// none.
		edition = null;
		device = new FiscalDeviceStandIn(0);
		device.start();
	}

	@Test
	void connectReadsSerialTaxCodeAndVatRatesOfTheDevice() throws Exception {
		startDriver();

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
			// A raw operator-login frame with sequence 1 opens a receipt on the device before the
			// driver connects.
			s.getOutputStream().write(new OperatorLoginCommand(1, "0001", 1, false, "", "").getBytes(1));
			InputStream in = s.getInputStream();
			// Reading up to the 0x03 end byte waits for the whole reply, so the login has been
			// handled before the socket closes.
			while (in.read() != 0x03) {
			}
		}
		assertTrue(device.isReceiptOpen());

		startDriver();
		waitFor(() -> !device.isReceiptOpen());

		// closing fails three times (nothing sold), then the receipt is cancelled
		List<Integer> commands = device.getJournal().stream().map(FiscalDeviceStandIn.Received::cmd).toList();
		assertEquals(List.of(56, 56, 56, 60), commands.subList(commands.size() - 4, commands.size()));
		// Receipt number 0 shows that the open receipt was never completed.
		assertEquals(0, device.getReceiptNumber());
	}

	@ParameterizedTest
	@EnumSource(names = { "Datecs_NOI_2018_WP_50", "Datecs_NOI_2018_FP_700_DUDE" })
	void restartedDriverStillReportsTheDevice(EcrType type) throws Exception {
		start(type, settings(type, "tcp=127.0.0.1=" + device.getPort()), false, null);
		// Clearing the serial means the wait below succeeds only if the restarted driver reports
		// the device again.
		appState.fiscalNumber = null;

		appState.driver.initDriver(true);
		waitFor(() -> appState.fiscalNumber != null);
		assertEquals(device.getSerialNumber(), appState.fiscalNumber);
	}

	@Test
	void theFactoryHandsThePortSettingsOnAndNoDriverWhoseSettingsFailed() throws Exception {
		String driverClass = EcrType.Datecs_NOI_2018_WP_50.getDriverClass();
		Properties props = settings(EcrType.Datecs_NOI_2018_WP_50, "tcp=127.0.0.1=" + device.getPort());
		// createDevice takes the driver's settings from this cache by driver class; the finally
		// block removes them so other tests do not see them.
		EcrFactory.devicePropertiesCache.put(driverClass, props);
		try {
			EcrConfig port = new EcrConfig(props.getProperty("ecrPort"), -1);
			// The same EcrConfig instance passed in must end up as the driver's ecrDevice.
			assertSame(port, EcrFactory.createDevice(driverClass, port, false).ecrDevice);
			// "1x" cannot be read as a number, so loading the settings fails and no driver is
			// returned.
			props.put("nrLogic", "1x");
			assertNull(EcrFactory.createDevice(driverClass, port, false));
		} finally {
			EcrFactory.devicePropertiesCache.remove(driverClass);
		}
	}

	private void startDriver() throws Exception {
		start(EcrType.Datecs_NOI_2018_WP_50, settings(EcrType.Datecs_NOI_2018_WP_50, "tcp=127.0.0.1=" + device.getPort()), false, null);
	}
}
