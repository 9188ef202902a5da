package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Semaphore;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ro.ixsanix.ecr.stub.FiscalDeviceStandIn;

/**
 * Job J18: command files, X, Z and cash on a DP-25 (datecsgen3 driver over LAN) built as
 * EcrMainDaemon.run builds it after the reseller-key check, with the device stand-in in
 * old-protocol mode.
 */
class DatecsGen3Test extends DeviceTestBase {

	@BeforeEach
	void setUp() throws Exception {
		device = new FiscalDeviceStandIn(0, true);
		device.start();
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

		appState.driver.printXReport();
		appState.driver.moveCash(100);
		appState.driver.moveCash(-30);
		appState.driver.printZReport();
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

	@Test
	void textLinesAloneMakeANonFiscalReceipt() throws Exception {
		start();
		drop("text.inp", "P,1,______,_,__;Comanda masa 4;\r\nP,1,______,_,__;Multumim;\r\n");
		waitFor(() -> !commands(39, 39).isEmpty());

		assertEquals(List.of("38 ", "42 Comanda masa 4", "42 Multumim", "39 "), commands(38, 56));
	}

	@Test
	void singleModeEndsAfterAFileRefusedByTheCheckOrByTheDevice() throws Exception {
		Path cmd = dir.resolve("bon.txt");
		Properties props = settings(EcrType.Datecs_DP25, "tcp=127.0.0.1=" + device.getPort());
		Semaphore lock = start(EcrType.Datecs_DP25, props, true, cmd.toString());
		// the old protocol reads no VAT rates, so a rate given as a percentage is not on the device
		Files.writeString(cmd, "S,1,______,_,__;Paine alba;2.50;2;1;1;19%;\r\nT,1,______,_,__;0;5.00;\r\n");
		print(lock, cmd);
		assertTrue(Files.readString(cmd).contains(",Er;"), Files.readString(cmd));

		// unchecked, an underpaid receipt is refused by the device at its close
		props.put("PREVALIDARE_TYPE", PrevalidationType.FARA_PREVALIDARE.name());
		Files.writeString(cmd, "S,1,______,_,__;Paine alba;2.50;2;1;1;1;\r\nT,1,______,_,__;0;4.00;\r\n");
		print(lock, cmd);
		assertEquals(List.of("60 "), commands(60, 60));
		assertFalse(Files.exists(dir.resolve("bon.nrb")));
	}

	@Test
	void withoutTheFiscalCodeFeatureADescriptionAfterASalePrintsUnlessItHoldsALongNumber() throws Exception {
		edition = Edition.fiscalWireFree;
		start();
		drop("bon.inp", "S,1,______,_,__;Paine alba;2.50;2;1;1;1;\r\nP,1,______,_,__;Feliata 500g;\r\nS,1,______,_,__;Lapte 1L;6.90;1;1;1;2;\r\n"
				+ "P,1,______,_,__;Lot 1234567;\r\nT,1,______,_,__;0;11.90;\r\n");
		waitFor(() -> !commands(56, 56).isEmpty());

		assertEquals(List.of("49 Paine alba\tA2.5*2", "54 Feliata 500g", "49 Lapte 1L\tB6.9*1", "53 \tP11.9"), commands(49, 54));
	}

	@Test
	void restartedDriverStillReportsTheDevice() throws Exception {
		start();
		appState.fiscalNumber = null;

		appState.driver.initDriver(true);
		waitFor(() -> appState.fiscalNumber != null);
		assertEquals(device.getSerialNumber(), appState.fiscalNumber);
	}

	/** What run builds after the reseller-key check, in resident mode. */
	private void start() throws Exception {
		start(EcrType.Datecs_DP25, settings(EcrType.Datecs_DP25, "tcp=127.0.0.1=" + device.getPort()), false, null);
	}
}
