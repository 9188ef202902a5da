/*
 * Runs command files through the NewMP55 driver against a FiscalDeviceStandIn in old-protocol
 * mode, reached over a pseudo-terminal that socat joins to the device's TCP port. Each test writes
 * a command file, builds the driver through start and runs the file with print. It then checks the
 * old-protocol requests the device logged, the answer written back into the command file and the
 * .nrb file beside it. setUp must have the pty link in place before the driver opens it, and
 * tearDown stops the driver's worker before socat is ended.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ro.ixsanix.ecr.datecs.NewMP55;
import ro.ixsanix.ecr.stub.FiscalDeviceStandIn;

/**
 * Job J19: command files on a Datecs MP-55 (datecs.NewMP55) over a serial port, built as
 * EcrMainDaemon.run builds it after the reseller-key check, in single mode. The serial port is a
 * virtual one made by socat, joined to the device stand-in in old-protocol mode.
 */
class NewMP55Test extends DeviceTestBase {

	private Process socat;

	@BeforeEach
	void setUp() throws Exception {
		// Skips every test, rather than failing it, when no PATH entry holds an executable socat.
		assumeTrue(Stream.of(System.getenv("PATH").split(File.pathSeparator)).anyMatch(d -> Files.isExecutable(Path.of(d, "socat"))), "socat absent");
		// true selects the old protocol; port 0 takes a free port, which getPort reports later.
		device = new FiscalDeviceStandIn(0, true);
		device.start();
		// raw,echo=0 passes bytes unchanged and echoes nothing back, so frames and BCC reach the
		// device intact; the link is the serial port that start gives the driver.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("ttyV0"), "tcp:127.0.0.1:" + device.getPort()).start();
		// socat creates the link asynchronously, and opening the port before it exists would fail.
		waitFor(() -> Files.exists(dir.resolve("ttyV0")));
	}

	@AfterEach
	void tearDown() throws Exception {
		if (appState != null && appState.driver != null) {
			// NewMP55 has no stopDriver: its worker is stopped directly
			Field worker = NewMP55.class.getDeclaredField("mp55");
			worker.setAccessible(true);
			((EcrDriver) worker.get(appState.driver)).stopDriver();
		}
		if (socat != null) {
			// Ends the pty link between tests.
			socat.destroy();
		}
	}

	@Test
	void commandFileIsPrintedOverTheSerialPortAndAnswered() throws Exception {
		Path cmd = dir.resolve("bon.txt");
		// Two sales on VAT positions 1 and 2, and a cash total of 2.50*2 + 6.90 = 11.90.
		Files.writeString(cmd, "S,1,______,_,__;Paine alba;2.50;2;1;1;1;\r\nS,1,______,_,__;Lapte 1L;6.90;1;1;1;2;\r\nT,1,______,_,__;0;11.90;\r\n");
		Semaphore lock = start(cmd);
		// detection went through CashRegisterDetectListener
		assertEquals(device.getSerialNumber(), appState.fiscalNumber);

		print(lock, cmd);

		// 48 opens with operator 1, password 0001 and till 1. Each VAT position goes out as a
		// letter (1 as A, 2 as B) before price*qty. 53 pays 11.9 with P, payment type 0.
		assertEquals(List.of("48 1,0001,1", "49 Paine alba\tA2.5*2", "49 Lapte 1L\tB6.9*1", "53 \tP11.9", "56 "), commands(48, 56));
		// In the answer, the blank placeholder fields of each line are replaced by the serial, 1
		// and Ok.
		assertTrue(Files.readString(cmd).startsWith("S,1," + device.getSerialNumber() + ",1,Ok;Paine alba;"));
		assertTrue(Files.readString(dir.resolve("bon.nrb")).startsWith("OK;Z=1|NR=1|UNIQUE_ID=bon.txt|"));
	}

	@Test
	void discountGoesOnTheLastSaleAndPaymentCodesAreRemapped() throws Exception {
		Path cmd = dir.resolve("bon.txt");
		// A 1.00 amount discount (C type 3) and a 4.00 payment with code 1, on a 5.00 sale.
		Files.writeString(cmd, "S,1,______,_,__;Paine alba;2.50;2;1;1;1;\r\nC,1,______,_,__;3;1.00;\r\nT,1,______,_,__;1;4.00;\r\n");
		Semaphore lock = start(cmd);
		// paymentRemapping=1=3
		appState.paymentRemapping = new Hashtable<Integer, Integer>(Map.of(1, 3));

		// The remapping is set after start but before print, so it is in place when the file runs.
		print(lock, cmd);

		// The discount goes out as ;-1 on the sale it follows, not as a command of its own. Code
		// 1, remapped to 3, goes out as D, the fourth of the mode letters PNCDIJ, for 5.00 - 1.00
		// = 4.
		assertEquals(List.of("49 Paine alba\tA2.5*2;-1", "53 \tD4"), commands(49, 53));
		assertTrue(Files.readString(dir.resolve("bon.nrb")).startsWith("OK;Z=1|NR=1|"));
	}

	@Test
	void singleModeEndsAfterARefusedFileAndAfterTheLastJobOfAFile() throws Exception {
		Path cmd = dir.resolve("bon.txt");
		// The sale's price is empty, so the whole file is refused.
		Files.writeString(cmd, "S,1,______,_,__;Paine alba;;2;1;1;1;\r\nT,1,______,_,__;0;5.00;\r\n");
		Semaphore lock = start(cmd);

		print(lock, cmd);
		assertTrue(Files.readString(cmd).contains(",Er;"));
		// Nothing was sent: no receipt was opened.
		assertEquals(List.of(), commands(48, 48));

		// a receipt paid by card without an amount, a cash in and an X
		Files.writeString(cmd, "S,1,______,_,__;Paine alba;2.50;2;1;1;1;\r\nC,1,______,_,__;1;10.00;\r\nT,1,______,_,__;1;;\r\n"
				+ "I,1,______,_,__;0;100.00;\r\nX,1,______,_,__;\r\n");
		// The same command file is rewritten and run by a second print.
		print(lock, cmd);
		// C type 1 with 10.00 takes 10% off 5.00 and leaves 4.5. The empty card amount goes out as
		// that sum, with N for payment type 1.
		assertEquals(List.of("53 \tN4.5"), commands(53, 53));
		// commands keeps arrival order, so the cash in (70, positive for in) comes before the X
		// (69 with 2).
		assertEquals(List.of("70 100", "69 2"), commands(69, 70));
		// NR=1 because the refused file printed no receipt.
		assertTrue(Files.readString(dir.resolve("bon.nrb")).startsWith("OK;Z=1|NR=1|UNIQUE_ID=bon.txt|"));
	}

	@Test
	void restartStopsTheOldWorkerAndKeepsTheDetectionListener() throws Exception {
		Path cmd = dir.resolve("bon.txt");
		Semaphore lock = start(cmd);
		Field worker = NewMP55.class.getDeclaredField("mp55");
		worker.setAccessible(true);
		// The same mp55 field is read here as a Thread, while tearDown uses it as an EcrDriver.
		Thread old = (Thread) worker.get(appState.driver);
		// Cleared so that the wait below passes only after a new detection.
		appState.fiscalNumber = null;

		// Restarts the driver in place; the two waits then require the old worker to end and
		// detection to run again.
		appState.driver.initDriver(true);
		waitFor(() -> !old.isAlive());
		waitFor(() -> appState.fiscalNumber != null);
		Files.writeString(cmd, "S,1,______,_,__;Paine alba;2.50;2;1;1;1;\r\nT,1,______,_,__;0;5.00;\r\n");
		print(lock, cmd);
		assertEquals(List.of("53 \tP5"), commands(53, 53));
	}

	/** What run builds after the reseller-key check, in single mode; returns the monitor it waits on. */
	private Semaphore start(Path cmd) throws Exception {
		// The pty link is the port; 9600 is the line speed given to the driver.
		Properties props = settings(EcrType.Datecs_MP55, dir.resolve("ttyV0").toString());
		props.put("ecrSpeed", "9600");
		return start(EcrType.Datecs_MP55, props, true, cmd.toString());
	}
}
