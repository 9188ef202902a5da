/*
 * Tests FiscalPrinterThread2 through an anonymous subclass wired to in-memory streams: reply
 * builds device frames, hex writes their 4-digit fields, and each test feeds those bytes to
 * readResponse, hasOpenReceipt or the running thread. Every callback goes to a proxy that returns
 * FALSE or null. RefusingDevice ties an output stream to an input stream, so a reply appears only
 * after the thread writes a frame, and it carries that frame's sequence and command.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * How the printer thread reads a reply: SYN bytes skipped, a checksum error only flagged, a reply
 * out of sequence, a NAK (the handler does not run) and a silent device (connection lost); and
 * where the loop goes after a refused command.
 */
class FiscalPrinterThread2Test {

	/**
	 * Eight status bytes with only the 0x80 bit set; RefusingDevice adds bit 0 of the first byte
	 * for its refusal.
	 */
	private static final byte[] OK_STATUS = { (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80,
			(byte) 0x80 };

	/** A device reply frame: 01 LEN(4) SEQ CMD(4) DATA 04 STATUS(8) 05 BCC(4) 03. */
	private static byte[] reply(int seq, int cmd, String data, byte[] status, int bccDelta) {
		// LEN is 0x20 plus 19 fixed bytes (LEN 4, SEQ 1, CMD 4, 04, STATUS 8, 05) plus the data;
		// for data "0\t" that gives 0x20+21 = 53, written as 0035.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] d = data.getBytes(StandardCharsets.ISO_8859_1);
		hex(body, 0x20 + 19 + d.length);
		body.write(0x20 + seq);
		hex(body, cmd);
		body.writeBytes(d);
		body.write(0x04);
		body.writeBytes(status);
		body.write(0x05);
		// The checksum sums the bytes from LEN through 0x05; bccDelta is added before the 16-bit
		// mask to produce a wrong checksum on purpose.
		int sum = 0;
		for (byte b : body.toByteArray()) {
			sum += b & 0xFF;
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x01);
		frame.writeBytes(body.toByteArray());
		hex(frame, (sum + bccDelta) & 0xFFFF);
		frame.write(0x03);
		return frame.toByteArray();
	}

	private static void hex(ByteArrayOutputStream out, int value) {
		// Each nibble from the high one down becomes 0x30+n, so 10 to 15 come out as ':' to '?';
		// command 62 = 0x3E is written as "003>".
		for (int shift = 12; shift >= 0; shift -= 4) {
			out.write(0x30 + ((value >> shift) & 0x0F));
		}
	}

	/** The printer thread on in-memory streams; its callbacks do nothing. */
	private static FiscalPrinterThread2 thread(byte[] deviceOutput, ByteArrayOutputStream hostOutput) {
		// The abstract methods are stubbed so that connecting and authorizing succeed, with a
		// correction limit of 0.05.
		FiscalPrinterThread2 t = new FiscalPrinterThread2() {
			public boolean connect() {
				return true;
			}

			public boolean authorize(String fiscalCode, String serialNumber) {
				return true;
			}

			public String getDeviceName() {
				return "test";
			}

			public void checkModel(String model) {
			}

			public double getCorrectionMaxValue() {
				return 0.05;
			}
		};
		// Boolean callbacks answer FALSE and all others answer null.
		t.userInterface = (PrinterCallback) Proxy.newProxyInstance(PrinterCallback.class.getClassLoader(), new Class<?>[] { PrinterCallback.class },
				(proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
		t.input = new ByteArrayInputStream(deviceOutput);
		t.output = hostOutput;
		return t;
	}

	@Test
	void replyIsReadAfterSynAndAChecksumErrorIsOnlyFlagged() throws Exception {
		byte[] good = reply(0, 62, "0\t24-05-24 10:00:00\t", OK_STATUS, 0);
		// Two SYN bytes (0x16) come before the frame, and the reader must skip them.
		byte[] withSyn = new byte[good.length + 2];
		withSyn[0] = 0x16;
		withSyn[1] = 0x16;
		System.arraycopy(good, 0, withSyn, 2, good.length);

		PrinterSession session = thread(withSyn, new ByteArrayOutputStream()).readResponse();
		assertTrue(session.isCorectResponse());
		assertFalse(session.isCrcError());
		assertEquals("0\t24-05-24 10:00:00\t", new String(session.getData(), StandardCharsets.ISO_8859_1));

		// A checksum off by one is only flagged: the session still counts as a correct response.
		session = thread(reply(0, 62, "0\t24-05-24 10:00:00\t", OK_STATUS, 1), new ByteArrayOutputStream()).readResponse();
		assertTrue(session.isCrcError());
		assertTrue(session.isCorectResponse());
	}

	@Test
	void replyOutOfSequenceDrainsThePipe() {
		PrinterStateException e = assertThrows(PrinterStateException.class,
				() -> thread(reply(5, 62, "0\t", OK_STATUS, 0), new ByteArrayOutputStream()).readResponse());
		assertEquals(PrinterState.MUST_CLEAN_PIPE, e.getNewState());
	}

	@Test
	void nakSkipsTheHandlerAndTheCommandIsTriedAgain() {
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// the open-receipt check closes the receipt up to 3 times until a reply is handled
		FiscalPrinterThread2 t = thread(new byte[] { 0x15, 0x15, 0x15 }, sent);
		assertFalse(t.hasOpenReceipt());
		byte[] close = new CutPaperCommand().getBytes(1);
		assertEquals(3 * close.length, sent.size());
		assertArrayEquals(new CutPaperCommand().getBytes(3), Arrays.copyOfRange(sent.toByteArray(), 2 * close.length, 3 * close.length));
	}

	@Test
	void silentDeviceMeansConnectionLost() {
		// Empty input ends at once, with no byte read.
		FiscalPrinterThread2 t = thread(new byte[0], new ByteArrayOutputStream());
		PrinterStateException e = assertThrows(PrinterStateException.class, t::hasOpenReceipt);
		assertEquals(PrinterState.CONNECTION_LOST, e.getNewState());
	}

	/** A device that answers each command frame with a syntax error, only once the frame is sent. */
	private static final class RefusingDevice extends java.io.InputStream {
		/**
		 * Access to the queue is synchronized on it, because the thread writes frames and reads
		 * replies through the same object.
		 */
		private final java.util.ArrayDeque<Byte> pending = new java.util.ArrayDeque<Byte>();

		final java.io.OutputStream line = new java.io.OutputStream() {
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] frame, int off, int len) {
				// 01 LEN(4) SEQ CMD(4) ...
				int seq = frame[off + 5] - 0x20;
				int cmd = 0;
				for (int i = 6; i < 10; i++) {
					cmd = (cmd << 4) + frame[off + i] - 0x30;
				}
				byte[] status = OK_STATUS.clone();
				// Bit 0 of the first status byte is set, and "-100001\t" is the reply data.
				status[0] |= 0x01;
				synchronized (pending) {
					for (byte b : reply(seq, cmd, "-100001\t", status, 0)) {
						pending.add(b);
					}
				}
			}
		};

		public int available() {
			synchronized (pending) {
				return pending.size();
			}
		}

		/**
		 * Returns -1 while no reply is pending, just as at the end of a stream.
		 */
		public int read() {
			synchronized (pending) {
				return pending.isEmpty() ? -1 : pending.poll() & 0xFF;
			}
		}
	}

	@Test
	void syntaxErrorOutsideAReceiptGoesBackToServingTheQueue() throws Exception {
		RefusingDevice device = new RefusingDevice();
		// The null output is replaced with device.line below, before the thread starts.
		FiscalPrinterThread2 t = thread(new byte[0], null);
		t.input = device;
		t.output = device.line;
		t.setDaemon(true);
		t.start();
		try {
			// the first initial test is refused; no receipt is in progress
			long end = System.currentTimeMillis() + 15000;
			// Polls for up to 15 s, since the thread reaches READY only after its refused first
			// command.
			while (t.state != PrinterState.READY && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			assertEquals(PrinterState.READY, t.state);
		} finally {
			t.stopThread();
		}
	}
}
