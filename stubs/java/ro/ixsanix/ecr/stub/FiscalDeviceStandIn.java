package ro.ixsanix.ecr.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Datecs fiscal printer of the "NOI 2018" family (the WP-50 class driven by the
 * datecsgen4 driver), used for tests and tries: no such device can be had here.
 * <p>
 * It listens on 127.0.0.1 and speaks the framed protocol of that family. A request is
 * {@code 01 LEN(4) SEQ CMD(4) DATA 05 BCC(4) 03}, a reply
 * {@code 01 LEN(4) SEQ CMD(4) DATA 04 STATUS(8) 05 BCC(4) 03}; 4-byte numbers are hex nibbles
 * offset by 0x30, LEN carries 0x20 plus the byte count from LEN to 05, SEQ is echoed and BCC is
 * the sum of the bytes from LEN to 05. DATA fields end with TAB and the first reply field is the
 * error code ("0" = done). It never answers NAK.
 * <p>
 * Every answer is computed from the commands received and the state they built: the open
 * receipt and its totals per VAT class, payments, the receipt and Z counters, cash in the drawer,
 * the daily totals, the archived Z reports, the electronic journal, the device clock (the PC
 * clock plus the offset set by command 61) and the device parameters. Status byte 2 bit 3 is set
 * while a fiscal receipt is open (bit 5 for a non-fiscal one), byte 1 bit 2 once 24 hours passed
 * since the first receipt after the last Z, byte 0 bit 0 for a request with missing or malformed
 * fields and byte 0 bit 1 for an unknown command. Refusals carry only the error code; the codes
 * are the constants ERR_*.
 * <p>
 * Start: {@code java -cp "target/fiscalwire.jar:target/lib/*" ro.ixsanix.ecr.stub.FiscalDeviceStandIn 4999}
 * <p>
 * Old-protocol mode ({@code --old}, or the constructor with {@code oldProtocol = true}) stands in
 * for a DP-25 of the older Datecs family (datecsgen3 driver) with the same state. A request is
 * {@code 01 LEN SEQ CMD DATA 05 BCC(4) 03}, a reply {@code 01 LEN SEQ CMD DATA 04 S0..S5 05 BCC(4) 03};
 * LEN is 0x20 plus the byte count from LEN to 05, CMD one byte, DATA fields separated by commas.
 * A damaged frame (length or BCC) gets NAK (15h); a request repeating the SEQ of the previous one
 * gets the previous reply again and is not run twice; a report keeps the device busy for
 * REPORT_MILLIS, sending SYN (16h) every 60 ms. Status: S0 bit 5 on a refusal (with bit 0 for
 * syntax, bit 1 for an unknown command, else S1 bit 1), S2 bit 3 while a fiscal receipt is open
 * (bit 5 for a non-fiscal one), all bytes with bit 7 set. Commands: 38/39/42 non-fiscal receipt,
 * 48 open ("op,password,till"; answers "AllReceipt,FiscReceipt"), 49 sale
 * ("name TAB taxLetter price[*qty][,percent|;amount]"), 51 subtotal, 53 payment
 * ("[text] TAB [mode amount]", modes P N C D I J = payment types 0..5, answers "D" or "R" and the
 * amount still due or the change), 54 fiscal text, 56 close (answers "receipts in this Z,number of
 * the receipt"), 60 cancel, 61/62 set/read the clock ("DD-MM-YY HH:MM:SS"), 64 last Z ("P,number"),
 * 69 report ("2" X, "0" Z), 70 cash in/out (signed amount; answers "P,cash,in,out"), 74 status,
 * 90 diagnostic ("model,firmware,checksum,switches,serial,fiscal memory"), 99 fiscal code,
 * 109 duplicate of the last receipt.
 * Start: {@code java -cp "target/fiscalwire.jar:target/lib/*" ro.ixsanix.ecr.stub.FiscalDeviceStandIn --old 4999},
 * or {@code --old /path/of/a/serial/line} to answer on a serial line (e.g. one end of a socat pty pair).
 */
public final class FiscalDeviceStandIn {

	/** The payment type gives no change and the amount is larger than what is still due. */
	public static final String ERR_NO_CHANGE_FOR_PAYMENT_TYPE = "-111017";
	public static final String ERR_SYNTAX = "-100001";
	public static final String ERR_INVALID_COMMAND = "-100002";
	public static final String ERR_RECEIPT_OPEN = "-111008";
	public static final String ERR_RECEIPT_NOT_OPEN = "-111015";
	public static final String ERR_NONFISCAL_NOT_OPEN = "-111016";
	public static final String ERR_NOT_PAID = "-111018";
	public static final String ERR_ALREADY_PAID = "-111019";
	public static final String ERR_NO_SALES = "-111020";
	public static final String ERR_NEGATIVE_TOTAL = "-111021";
	public static final String ERR_24_HOURS = "-111024";
	public static final String ERR_TAX_GROUP = "-111025";
	public static final String ERR_PAYMENT_TYPE = "-111026";
	public static final String ERR_WRONG_PASSWORD = "-111027";
	public static final String ERR_NOT_ENOUGH_CASH = "-111028";
	public static final String ERR_DATE_BEFORE_LAST_Z = "-111029";
	public static final String ERR_NO_DATA = "-111030";
	public static final String ERR_UNKNOWN_PARAMETER = "-111031";

	/** One received request, in arrival order. */
	public record Received(int cmd, String data) {
	}

	/** A refusal: the error code and whether the syntax / invalid-command status bit goes with it. */
	private static final class DeviceError extends Exception {
		private static final long serialVersionUID = 1L;
		final String code;
		final int statusByte;
		final int statusBit;

		DeviceError(String code) {
			this(code, -1, 0);
		}

		DeviceError(String code, int statusByte, int statusBit) {
			super(code);
			this.code = code;
			this.statusByte = statusByte;
			this.statusBit = statusBit;
		}
	}

	/** The data of one reply, with an optional error bit and a pause before it is sent. */
	private static final class Reply {
		String data;
		int errorByte = -1;
		int errorBit;
		boolean failed;
		long pauseMillis;

		Reply(String... fields) {
			StringBuilder sb = new StringBuilder();
			for (String f : fields) {
				sb.append(f).append('\t');
			}
			data = sb.toString();
		}
	}

	/** The receipt being printed. */
	private static final class Receipt {
		final boolean fiscal;
		int number;
		int numberInZ;
		String clientCode = "";
		BigDecimal[] groups = zeros(8);
		BigDecimal total = BigDecimal.ZERO.setScale(2);
		BigDecimal paid = BigDecimal.ZERO.setScale(2);
		BigDecimal[] payments = zeros(10);
		boolean hasSales;
		final List<String> lines = new ArrayList<String>();

		Receipt(boolean fiscal) {
			this.fiscal = fiscal;
		}

		BigDecimal rest() {
			return total.subtract(paid);
		}
	}

	/** A document kept in the electronic journal. */
	private record Document(boolean fiscal, int number, int zNumber, int numberInZ, List<String> lines) {
	}

	/** An archived Z report. */
	private record ZReport(int number, Date date, BigDecimal[] totals, BigDecimal[] rates, BigDecimal[] payments,
			int receipts, int firstReceipt, int lastReceipt, BigDecimal cashIn, BigDecimal cashOut) {
	}

	private static final String DATE_TIME = "dd-MM-yy HH:mm:ss";
	private static final String DATE = "dd-MM-yy";
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
	private static final int CHUNK = 240;
	/** How long an old-protocol report keeps the device busy. */
	public static final long REPORT_MILLIS = 1500;
	private static final String PAYMENT_MODES = "PNCDIJ";

	private final int requestedPort;
	private final String serialNumber;
	private final String fiscalCode;
	private final String model;
	private final boolean oldProtocol;
	private int repliesToLose;
	private final String firmware = "1.00RO";
	private final BigDecimal[] vatRates = new BigDecimal[] { money("19.00"), money("9.00"), money("5.00"), money("0.00"),
			money("100.00"), money("100.01"), money("100.02") };
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	private long clockOffset;
	private int lastReceiptNumber;
	private int zNumber;
	private int receiptsInZ;
	private int firstReceiptInZ;
	private Long periodStart;
	private BigDecimal[] dayTotals = zeros(8);
	private BigDecimal[] dayPayments = zeros(10);
	private BigDecimal cash = money("0");
	private BigDecimal cashIn = money("0");
	private BigDecimal cashOut = money("0");
	private Receipt receipt;
	private String displayUpper = "";
	private String displayLower = "";
	private final List<ZReport> zReports = new ArrayList<ZReport>();
	private final List<Document> electronicJournal = new ArrayList<Document>();
	private final List<Received> journal = Collections.synchronizedList(new ArrayList<Received>());

	private final Map<String, byte[]> exportFiles = new LinkedHashMap<String, byte[]>();
	private String exportName;
	private byte[] exportContent;
	private int exportOffset;
	private boolean exportHeaderSent;

	private ServerSocket server;
	private Thread acceptThread;
	private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());
	private PrintStream log;

	/** A device with serial DB0000000001 and tax code RO12345678 on the given port (0 = a free one). */
	public FiscalDeviceStandIn(int port) {
		this(port, "DB0000000001", "RO12345678");
	}

	public FiscalDeviceStandIn(int port, String serialNumber, String fiscalCode) {
		this(port, serialNumber, fiscalCode, false);
	}

	/** With oldProtocol, a DP-25 of the older family speaking the old protocol. */
	public FiscalDeviceStandIn(int port, boolean oldProtocol) {
		this(port, "DB0000000001", "RO12345678", oldProtocol);
	}

	public FiscalDeviceStandIn(int port, String serialNumber, String fiscalCode, boolean oldProtocol) {
		this.oldProtocol = oldProtocol;
		this.model = oldProtocol ? "DP-25" : "WP-50MX";
		this.requestedPort = port;
		this.serialNumber = serialNumber;
		this.fiscalCode = fiscalCode;
		parameters.put("MainInterfaceType", "4");
		// 6 = 38400 in the speed table; the driver re-sets the speed only for a remapped key (9).
		parameters.put("FpComBaudRate", "6");
	}

	public static void main(String[] args) throws Exception {
		boolean old = args.length > 0 && args[0].equals("--old");
		String where = args.length > (old ? 1 : 0) ? args[old ? 1 : 0] : "4999";
		if (old && !where.matches("\\d+")) {
			FiscalDeviceStandIn device = new FiscalDeviceStandIn(0, true);
			device.log = System.out;
			System.out.println("Fiscal device stand-in " + device.model + " serial " + device.serialNumber + " on " + where);
			try (InputStream in = new FileInputStream(where); OutputStream out = new FileOutputStream(where)) {
				device.serve(in, out);
			}
			return;
		}
		int port = Integer.parseInt(where);
		FiscalDeviceStandIn device = new FiscalDeviceStandIn(port, old);
		device.log = System.out;
		device.start();
		System.out.println("Fiscal device stand-in " + device.model + " serial " + device.serialNumber + " listening on 127.0.0.1:"
				+ device.getPort());
		device.acceptThread.join();
	}

	public synchronized void start() throws IOException {
		server = new ServerSocket(requestedPort, 5, InetAddress.getLoopbackAddress());
		acceptThread = new Thread(this::acceptLoop, "fiscal-device-stand-in");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
		synchronized (clients) {
			for (Socket s : clients) {
				try {
					s.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The requests received so far, in order. */
	public List<Received> getJournal() {
		synchronized (journal) {
			return new ArrayList<Received>(journal);
		}
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	/** The VAT rates of positions 1..7; 100.02 marks a disabled position. */
	public synchronized double[] getVatRates() {
		return Arrays.stream(vatRates).mapToDouble(BigDecimal::doubleValue).toArray();
	}

	/** Number of the last closed fiscal receipt. */
	public synchronized int getReceiptNumber() {
		return lastReceiptNumber;
	}

	/** Number of the last Z report. */
	public synchronized int getZNumber() {
		return zNumber;
	}

	public synchronized double getCash() {
		return cash.doubleValue();
	}

	public synchronized boolean isReceiptOpen() {
		return receipt != null;
	}

	/** Line fault: the next n old-protocol replies are computed but not sent. */
	public synchronized void loseReplies(int n) {
		repliesToLose = n;
	}

	/** Answers old-protocol requests read from in until it ends (a serial line, for instance). */
	public void serve(InputStream in, OutputStream out) throws IOException {
		int lastSeq = -1;
		byte[] lastReply = null;
		while (true) {
			int b = in.read();
			if (b < 0) {
				return;
			}
			if (b != 0x01) {
				continue;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while ((b = in.read()) != 0x03) {
				if (b < 0) {
					return;
				}
				body.write(b);
			}
			// LEN SEQ CMD DATA 05 BCC(4)
			byte[] f = body.toByteArray();
			if (f.length < 8 || (f[0] & 0xFF) - 0x20 != f.length - 4 || f[f.length - 5] != 0x05
					|| (sum(Arrays.copyOfRange(f, 0, f.length - 4)) & 0xFFFF) != hex(Arrays.copyOfRange(f, f.length - 4, f.length))) {
				out.write(0x15);
				out.flush();
				continue;
			}
			int seq = f[1] & 0xFF;
			int cmd = f[2] & 0xFF;
			if (seq == lastSeq) {
				out.write(lastReply);
				out.flush();
				continue;
			}
			String text = new String(f, 3, f.length - 8, StandardCharsets.ISO_8859_1);
			journal.add(new Received(cmd, text));
			if (log != null) {
				log.println("<< " + cmd + " [" + text + "]");
			}
			Reply reply = executeOld(cmd, text);
			pause(out, reply.pauseMillis);
			boolean lose;
			synchronized (this) {
				lastReply = oldFrame(seq, cmd, reply);
				lose = repliesToLose > 0;
				repliesToLose -= lose ? 1 : 0;
			}
			lastSeq = seq;
			if (log != null) {
				log.println(">> " + cmd + " [" + reply.data + "]" + (reply.failed ? " refused" : "") + (lose ? " lost" : ""));
			}
			if (!lose) {
				out.write(lastReply);
				out.flush();
			}
		}
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				clients.add(socket);
				Thread t = new Thread(() -> serve(socket), "fiscal-device-stand-in-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			if (oldProtocol) {
				serve(in, out);
				return;
			}
			while (true) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				// bytes outside a frame are dropped, as the device does
				if (b != 0x01) {
					continue;
				}
				byte[] len = readN(in, 4);
				int seq = readN(in, 1)[0] & 0xFF;
				byte[] cmdBytes = readN(in, 4);
				int dataLength = hex(len) - 0x20 - 10;
				if (dataLength < 0) {
					continue;
				}
				byte[] data = readN(in, dataLength);
				int enq = readN(in, 1)[0] & 0xFF;
				byte[] bcc = readN(in, 4);
				readN(in, 1);
				int cmd = hex(cmdBytes);
				int sum = sum(len) + seq + sum(cmdBytes) + sum(data) + enq;
				String text = new String(data, StandardCharsets.ISO_8859_1);
				journal.add(new Received(cmd, text));
				if (log != null) {
					log.println("<< " + cmd + " [" + text.replace("\t", "\\t") + "]");
				}
				Reply reply;
				if ((sum & 0xFFFF) != hex(bcc)) {
					reply = new Reply(ERR_SYNTAX);
					reply.errorByte = 0;
					reply.errorBit = 0;
				} else {
					reply = execute(cmd, text);
				}
				pause(out, reply.pauseMillis);
				byte[] frame;
				synchronized (this) {
					frame = frame(seq, cmd, reply);
				}
				if (log != null) {
					log.println(">> " + cmd + " [" + reply.data.replace("\t", "\\t") + "]");
				}
				out.write(frame);
				out.flush();
			}
		} catch (IOException e) {
			// connection closed by the host
		} finally {
			clients.remove(socket);
		}
	}

	/** While a command runs the device sends SYN every 60 ms. */
	private static void pause(OutputStream out, long millis) throws IOException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			try {
				Thread.sleep(Math.min(60, Math.max(1, end - System.currentTimeMillis())));
			} catch (InterruptedException e) {
				return;
			}
			out.write(0x16);
			out.flush();
		}
	}

	private static byte[] readN(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		int off = 0;
		while (off < n) {
			int r = in.read(b, off, n - off);
			if (r < 0) {
				throw new EOFException();
			}
			off += r;
		}
		return b;
	}

	private static int hex(byte[] digits) {
		int v = 0;
		for (byte d : digits) {
			v = (v << 4) + ((d - 0x30) & 0x0F);
		}
		return v;
	}

	private static int sum(byte[] bytes) {
		int s = 0;
		for (byte b : bytes) {
			s += b & 0xFF;
		}
		return s;
	}

	private static void putHex(ByteArrayOutputStream out, int value) {
		for (int shift = 12; shift >= 0; shift -= 4) {
			out.write(0x30 + ((value >> shift) & 0x0F));
		}
	}

	private byte[] frame(int seq, int cmd, Reply reply) {
		byte[] data = reply.data.getBytes(StandardCharsets.ISO_8859_1);
		byte[] status = status();
		if (reply.errorByte >= 0) {
			status[reply.errorByte] |= (byte) (1 << reply.errorBit);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		putHex(body, 0x20 + 19 + data.length);
		body.write(seq);
		putHex(body, cmd);
		body.writeBytes(data);
		body.write(0x04);
		body.writeBytes(status);
		body.write(0x05);
		int bcc = sum(body.toByteArray()) & 0xFFFF;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x01);
		out.writeBytes(body.toByteArray());
		putHex(out, bcc);
		out.write(0x03);
		return out.toByteArray();
	}

	private byte[] oldFrame(int seq, int cmd, Reply reply) {
		byte[] status = new byte[6];
		Arrays.fill(status, (byte) 0x80);
		if (reply.failed) {
			status[0] |= 1 << 5;
			if (reply.errorByte >= 0) {
				status[reply.errorByte] |= (byte) (1 << reply.errorBit);
			} else {
				status[1] |= 1 << 1;
			}
		}
		if (receipt != null) {
			status[2] |= receipt.fiscal ? 1 << 3 : 1 << 5;
		}
		byte[] data = reply.data.getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(0x20 + 11 + data.length);
		body.write(seq);
		body.write(cmd);
		body.writeBytes(data);
		body.write(0x04);
		body.writeBytes(status);
		body.write(0x05);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x01);
		out.writeBytes(body.toByteArray());
		putHex(out, sum(body.toByteArray()) & 0xFFFF);
		out.write(0x03);
		return out.toByteArray();
	}

	private static Reply old(String data) {
		Reply reply = new Reply();
		reply.data = data;
		return reply;
	}

	/** The fields of a reply of the framed protocol, without the error code. */
	private static List<String> fields(Reply reply) {
		List<String> f = new ArrayList<String>(Arrays.asList(reply.data.split("\t")));
		f.remove(0);
		return f;
	}

	/** Old-protocol commands, run on the same state as the framed ones. */
	private synchronized Reply executeOld(int cmd, String text) {
		try {
			switch (cmd) {
				case 38:
					openNonFiscal();
					return old("");
				case 39:
					closeNonFiscal();
					return old("");
				case 42:
					nonFiscalText(List.of(text));
					return old("");
				case 48: {
					List<String> r = fields(openFiscal(Arrays.asList(text.split(",", -1))));
					return old(r.get(2) + "," + r.get(0));
				}
				case 49:
					return oldSale(text);
				case 51:
					return old(fields(subtotal(oldAdjustment(text.length() > 2 ? text.substring(2) : "", false))).get(1));
				case 53: {
					String tender = text.substring(text.indexOf('\t') + 1);
					int mode = tender.isEmpty() ? 0 : PAYMENT_MODES.indexOf(tender.charAt(0));
					if (mode < 0 || text.indexOf('\t') < 0) {
						throw syntax();
					}
					List<String> r = fields(payment(List.of(String.valueOf(mode), tender.isEmpty() ? "" : tender.substring(1))));
					return old(r.get(0) + r.get(1));
				}
				case 54:
					fiscalText(List.of(text));
					return old("");
				case 56:
					closeFiscal();
					return old(receiptsInZ + "," + lastReceiptNumber);
				case 60:
					cancel();
					return old("");
				case 61:
					setDateTime(List.of(text));
					return old("");
				case 62:
					return old(format(DATE_TIME, now()));
				case 64:
					return old("P," + zNumber);
				case 69: {
					if (!text.equals("0") && !text.equals("2")) {
						throw syntax();
					}
					Reply reply = old(String.join(",", fields(report(List.of(text.equals("0") ? "Z" : "X")))));
					reply.pauseMillis = REPORT_MILLIS;
					return reply;
				}
				case 70: {
					if (!text.isEmpty()) {
						BigDecimal amount = decimal(List.of(text), 0);
						cashInOut(List.of(amount.signum() < 0 ? "1" : "0", amount.abs().toPlainString()));
					}
					return old("P," + plain(cash) + "," + plain(cashIn) + "," + plain(cashOut));
				}
				case 74:
					return old("");
				case 90:
					return old(model + "," + firmware + " 12Jul18 1000," + checksum(model + firmware) + ",00000000," + serialNumber + ","
							+ fiscalMemoryNumber());
				case 99:
					return old(fiscalCode);
				case 109: {
					if (receipt != null) {
						throw new DeviceError(ERR_RECEIPT_OPEN);
					}
					if (electronicJournal.stream().noneMatch(Document::fiscal)) {
						throw new DeviceError(ERR_NO_DATA);
					}
					return old("1");
				}
				default:
					throw new DeviceError(ERR_INVALID_COMMAND, 0, 1);
			}
		} catch (DeviceError e) {
			Reply reply = old("");
			reply.failed = true;
			reply.errorByte = e.statusByte;
			reply.errorBit = e.statusBit;
			return reply;
		}
	}

	/** 49: "name[LF line 2] TAB taxLetter price[*qty][,percent|;amount]", the letters A.. for VAT positions 1... */
	private Reply oldSale(String text) throws DeviceError {
		int tab = text.indexOf('\t');
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("([A-H])([-+]?[0-9.]+)(?:\\*([0-9.]+))?([,;][-+]?[0-9.]+)?")
				.matcher(tab < 0 ? "" : text.substring(tab + 1));
		if (!m.matches()) {
			throw syntax();
		}
		List<String> f = new ArrayList<String>();
		f.add(text.substring(0, tab).replace('\n', ' '));
		f.add(String.valueOf(m.group(1).charAt(0) - 'A' + 1));
		f.add(m.group(2));
		f.add(m.group(3) != null ? m.group(3) : "1");
		f.addAll(oldAdjustment(m.group(4) != null ? m.group(4) : "", true).subList(2, 4));
		return old(fields(sale(f)).get(0));
	}

	/**
	 * ",percent" or ";amount", negative for a discount, as the framed protocol's type and value
	 * (1/2 percent up/down, 3/4 amount up/down) in fields 2 and 3.
	 */
	private static List<String> oldAdjustment(String text, boolean sale) throws DeviceError {
		List<String> f = new ArrayList<String>(List.of("", "", "", ""));
		if (!text.isEmpty()) {
			BigDecimal value = decimal(List.of(text.substring(1)), 0);
			int type = (text.charAt(0) == ',' ? 1 : 3) + (value.signum() < 0 ? 1 : 0);
			f.set(2, String.valueOf(type));
			f.set(3, value.abs().toPlainString());
		} else if (sale) {
			f.set(2, "0");
		}
		return f;
	}

	private byte[] status() {
		byte[] status = new byte[8];
		Arrays.fill(status, (byte) 0x80);
		if (blocked24Hours()) {
			status[1] |= 1 << 2;
		}
		if (receipt != null) {
			status[2] |= receipt.fiscal ? 1 << 3 : 1 << 5;
		}
		return status;
	}

	private synchronized Reply execute(int cmd, String text) {
		List<String> f = new ArrayList<String>(Arrays.asList(text.split("\t", -1)));
		// the data ends with TAB, so the last split part is empty
		if (!f.isEmpty() && f.get(f.size() - 1).isEmpty()) {
			f.remove(f.size() - 1);
		}
		try {
			switch (cmd) {
				case 33:
					displayUpper = "";
					displayLower = "";
					return new Reply("0");
				case 35:
					displayUpper = field(f, 0);
					return new Reply("0");
				case 47:
					displayLower = field(f, 0);
					return new Reply("0");
				case 38:
					return openNonFiscal();
				case 39:
					return closeNonFiscal();
				case 42:
					return nonFiscalText(f);
				case 48:
					return openFiscal(f);
				case 49:
					return sale(f);
				case 50:
					return vatRates();
				case 51:
					return subtotal(f);
				case 53:
					return payment(f);
				case 54:
					return fiscalText(f);
				case 56:
					return closeFiscal();
				case 60:
					return cancel();
				case 61:
					return setDateTime(f);
				case 62:
					return new Reply("0", format(DATE_TIME, now()));
				case 69:
					return report(f);
				case 70:
					return cashInOut(f);
				case 90:
					return new Reply("0", model, firmware, "12Jul18", "1000", checksum(model + firmware), "00000000",
							serialNumber, fiscalMemoryNumber());
				case 94:
					return periodicReport(f, true);
				case 95:
					return periodicReport(f, false);
				case 99:
					return new Reply("0", fiscalCode);
				case 106: {
					Reply reply = new Reply("0");
					reply.pauseMillis = Math.min(integer(f, 0), 5000);
					return reply;
				}
				case 125:
					return journalPrint(f);
				case 128:
					return export(f);
				case 255:
					return parameter(f);
				default:
					throw new DeviceError(ERR_INVALID_COMMAND, 0, 1);
			}
		} catch (DeviceError e) {
			Reply reply = new Reply(e.code);
			reply.errorByte = e.statusByte;
			reply.errorBit = e.statusBit;
			return reply;
		}
	}

	// ---- fiscal receipt -------------------------------------------------------------------

	private Reply openFiscal(List<String> f) throws DeviceError {
		int operator = integer(f, 0);
		String password = field(f, 1);
		integer(f, 2);
		boolean invoice = "I".equals(f.size() > 3 ? f.get(3) : "");
		String client = f.size() > 4 ? f.get(4) : "";
		if (receipt != null) {
			throw new DeviceError(ERR_RECEIPT_OPEN);
		}
		if (blocked24Hours()) {
			throw new DeviceError(ERR_24_HOURS);
		}
		// operator n has the factory password n written on 4 digits (operator 1: 0001)
		if (operator < 1 || operator > 30 || !password.equals(String.format("%04d", operator))) {
			throw new DeviceError(ERR_WRONG_PASSWORD);
		}
		if (invoice && client.isEmpty()) {
			throw syntax();
		}
		receipt = new Receipt(true);
		receipt.number = lastReceiptNumber + 1;
		receipt.numberInZ = receiptsInZ + 1;
		receipt.clientCode = client;
		receipt.lines.add("BON FISCAL " + receipt.number + (client.isEmpty() ? "" : " CIF CLIENT " + client));
		return new Reply("0", String.valueOf(receipt.number), String.valueOf(zNumber + 1), String.valueOf(receipt.numberInZ));
	}

	private Reply sale(List<String> f) throws DeviceError {
		String name = field(f, 0);
		String taxField = field(f, 1);
		BigDecimal price = decimal(f, 2);
		BigDecimal quantity = decimal(f, 3);
		int discountType = f.size() > 4 && !f.get(4).isEmpty() ? integer(f, 4) : 0;
		BigDecimal discount = discountType != 0 ? decimal(f, 5).abs() : BigDecimal.ZERO;
		if (taxField.length() != 1) {
			throw syntax();
		}
		Receipt r = openFiscalReceipt();
		if (r.paid.signum() > 0) {
			throw new DeviceError(ERR_ALREADY_PAID);
		}
		int group = taxField.charAt(0) - '1';
		if (group < 0 || group >= vatRates.length || vatRates[group].compareTo(money("100.02")) == 0) {
			throw new DeviceError(ERR_TAX_GROUP);
		}
		BigDecimal amount = price.multiply(quantity).setScale(2, RoundingMode.HALF_UP);
		BigDecimal adjustment;
		switch (discountType) {
			case 0:
				adjustment = BigDecimal.ZERO;
				break;
			case 1:
				adjustment = percent(amount, discount);
				break;
			case 2:
				adjustment = percent(amount, discount).negate();
				break;
			case 3:
				adjustment = discount;
				break;
			case 4:
				adjustment = discount.negate();
				break;
			default:
				throw syntax();
		}
		amount = amount.add(adjustment).setScale(2, RoundingMode.HALF_UP);
		if (r.groups[group].add(amount).signum() < 0) {
			throw new DeviceError(ERR_NEGATIVE_TOTAL);
		}
		r.groups[group] = r.groups[group].add(amount);
		r.total = r.total.add(amount);
		r.hasSales = true;
		r.lines.add(name + " " + quantity.toPlainString() + " x " + price.toPlainString()
				+ (adjustment.signum() != 0 ? " " + plain(adjustment) : "") + " = " + plain(amount) + " " + (char) ('A' + group));
		return new Reply("0", String.valueOf(r.number));
	}

	private Reply subtotal(List<String> f) throws DeviceError {
		int type = f.size() > 2 && !f.get(2).isEmpty() ? integer(f, 2) : 0;
		BigDecimal value = type != 0 ? decimal(f, 3).abs() : BigDecimal.ZERO;
		if (type < 0 || type > 4) {
			throw syntax();
		}
		Receipt r = openFiscalReceipt();
		if (!r.hasSales) {
			throw new DeviceError(ERR_NO_SALES);
		}
		if (r.paid.signum() > 0) {
			throw new DeviceError(ERR_ALREADY_PAID);
		}
		BigDecimal adjustment;
		switch (type) {
			case 1:
				adjustment = percent(r.total, value);
				break;
			case 2:
				adjustment = percent(r.total, value).negate();
				break;
			case 3:
				adjustment = value;
				break;
			case 4:
				adjustment = value.negate();
				break;
			default:
				adjustment = BigDecimal.ZERO;
		}
		if (r.total.add(adjustment).signum() < 0) {
			throw new DeviceError(ERR_NEGATIVE_TOTAL);
		}
		if (adjustment.signum() != 0 && r.total.signum() != 0) {
			// spread over the VAT classes in proportion to their amounts; the last class with an
			// amount takes the rounding rest
			BigDecimal left = adjustment;
			int last = -1;
			for (int i = 0; i < r.groups.length; i++) {
				if (r.groups[i].signum() != 0) {
					last = i;
				}
			}
			for (int i = 0; i < r.groups.length; i++) {
				if (r.groups[i].signum() == 0) {
					continue;
				}
				BigDecimal part = i == last ? left
						: adjustment.multiply(r.groups[i]).divide(r.total, 2, RoundingMode.HALF_UP);
				r.groups[i] = r.groups[i].add(part);
				left = left.subtract(part);
			}
			r.total = r.total.add(adjustment);
			r.lines.add("SUBTOTAL " + plain(adjustment));
		}
		r.lines.add("SUBTOTAL " + plain(r.total));
		return new Reply("0", String.valueOf(r.number), plain(r.total));
	}

	private Reply payment(List<String> f) throws DeviceError {
		int code = integer(f, 0);
		BigDecimal amount = f.size() > 1 && !f.get(1).isEmpty() ? decimal(f, 1) : BigDecimal.ZERO;
		if (amount.signum() < 0) {
			throw syntax();
		}
		Receipt r = openFiscalReceipt();
		if (code < 0 || code > 9) {
			throw new DeviceError(ERR_PAYMENT_TYPE);
		}
		if (!r.hasSales) {
			throw new DeviceError(ERR_NO_SALES);
		}
		BigDecimal rest = r.rest();
		if (rest.signum() <= 0) {
			throw new DeviceError(ERR_ALREADY_PAID);
		}
		// no amount pays what is still due
		if (amount.signum() == 0) {
			amount = rest;
		}
		boolean givesChange = code == 0 || code == 9;
		if (!givesChange && amount.compareTo(rest) > 0) {
			throw new DeviceError(ERR_NO_CHANGE_FOR_PAYMENT_TYPE);
		}
		r.payments[code] = r.payments[code].add(amount);
		r.paid = r.paid.add(amount);
		r.lines.add("PLATA " + code + " " + plain(amount));
		BigDecimal left = r.rest();
		if (left.signum() > 0) {
			return new Reply("0", "D", plain(left));
		}
		r.lines.add("REST " + plain(left.negate()));
		return new Reply("0", "R", plain(left.negate()));
	}

	private Reply fiscalText(List<String> f) throws DeviceError {
		Receipt r = openFiscalReceipt();
		r.lines.add(field(f, 0));
		return new Reply("0");
	}

	private Reply closeFiscal() throws DeviceError {
		Receipt r = openFiscalReceipt();
		if (!r.hasSales) {
			throw new DeviceError(ERR_NO_SALES);
		}
		if (r.rest().signum() > 0) {
			throw new DeviceError(ERR_NOT_PAID);
		}
		BigDecimal change = r.rest().negate();
		for (int i = 0; i < dayTotals.length; i++) {
			dayTotals[i] = dayTotals[i].add(r.groups[i]);
		}
		for (int i = 0; i < dayPayments.length; i++) {
			dayPayments[i] = dayPayments[i].add(r.payments[i]);
		}
		// cash and currency payments stay in the drawer, less the change given back
		cash = cash.add(r.payments[0]).add(r.payments[9]).subtract(change);
		lastReceiptNumber = r.number;
		receiptsInZ = r.numberInZ;
		if (receiptsInZ == 1) {
			firstReceiptInZ = r.number;
			periodStart = now().getTime();
		}
		electronicJournal.add(new Document(true, r.number, zNumber + 1, r.numberInZ, r.lines));
		receipt = null;
		return new Reply("0", String.valueOf(r.number));
	}

	private Reply cancel() throws DeviceError {
		Receipt r = openFiscalReceipt();
		if (r.hasSales && r.rest().signum() <= 0) {
			throw new DeviceError(ERR_ALREADY_PAID);
		}
		receipt = null;
		return new Reply("0");
	}

	private Receipt openFiscalReceipt() throws DeviceError {
		if (receipt == null || !receipt.fiscal) {
			throw new DeviceError(ERR_RECEIPT_NOT_OPEN);
		}
		return receipt;
	}

	// ---- non-fiscal receipt ---------------------------------------------------------------

	private Reply openNonFiscal() throws DeviceError {
		if (receipt != null) {
			throw new DeviceError(ERR_RECEIPT_OPEN);
		}
		receipt = new Receipt(false);
		receipt.lines.add("BON NEFISCAL");
		return new Reply("0");
	}

	private Reply nonFiscalText(List<String> f) throws DeviceError {
		if (receipt == null || receipt.fiscal) {
			throw new DeviceError(ERR_NONFISCAL_NOT_OPEN);
		}
		receipt.lines.add(field(f, 0));
		return new Reply("0");
	}

	private Reply closeNonFiscal() throws DeviceError {
		if (receipt == null || receipt.fiscal) {
			throw new DeviceError(ERR_NONFISCAL_NOT_OPEN);
		}
		electronicJournal.add(new Document(false, 0, zNumber + 1, 0, receipt.lines));
		receipt = null;
		return new Reply("0");
	}

	// ---- device set-up --------------------------------------------------------------------

	private Reply vatRates() {
		List<String> fields = new ArrayList<String>();
		fields.add("0");
		fields.add(String.valueOf(zNumber));
		for (BigDecimal rate : vatRates) {
			fields.add(plain(rate));
		}
		fields.add(format(DATE_TIME, now()));
		return new Reply(fields.toArray(new String[0]));
	}

	private Reply setDateTime(List<String> f) throws DeviceError {
		String value = field(f, 0).replace(" DST", "").trim();
		Date date;
		try {
			date = parse(DATE_TIME, value);
		} catch (ParseException e) {
			throw syntax();
		}
		if (receipt != null) {
			throw new DeviceError(ERR_RECEIPT_OPEN);
		}
		// a day before that of the last Z is refused; the same day may go back (a Z, then the PC's time)
		if (!zReports.isEmpty() && format("yyMMdd", date).compareTo(format("yyMMdd", zReports.get(zReports.size() - 1).date())) < 0) {
			throw new DeviceError(ERR_DATE_BEFORE_LAST_Z);
		}
		clockOffset = date.getTime() - System.currentTimeMillis();
		return new Reply("0");
	}

	private Reply parameter(List<String> f) throws DeviceError {
		String name = field(f, 0);
		String value = f.size() > 2 ? f.get(2) : "";
		if (!parameters.containsKey(name)) {
			throw new DeviceError(ERR_UNKNOWN_PARAMETER);
		}
		if (value.isEmpty()) {
			return new Reply("0", parameters.get(name));
		}
		if (!value.matches("\\d+")) {
			throw syntax();
		}
		parameters.put(name, value);
		return new Reply("0");
	}

	// ---- reports, cash, journal -----------------------------------------------------------

	private Reply report(List<String> f) throws DeviceError {
		String type = field(f, 0);
		if (!type.equals("X") && !type.equals("Z")) {
			throw syntax();
		}
		if (receipt != null) {
			throw new DeviceError(ERR_RECEIPT_OPEN);
		}
		// an X report gives the number the Z report of the current period will get
		if (type.equals("Z")) {
			zNumber++;
		}
		List<String> fields = new ArrayList<String>();
		fields.add("0");
		fields.add(String.valueOf(type.equals("Z") ? zNumber : zNumber + 1));
		for (BigDecimal total : dayTotals) {
			fields.add(plain(total));
		}
		if (type.equals("Z")) {
			zReports.add(new ZReport(zNumber, now(), dayTotals, vatRates.clone(), dayPayments, receiptsInZ,
					receiptsInZ > 0 ? firstReceiptInZ : 0, receiptsInZ > 0 ? lastReceiptNumber : 0, cashIn, cashOut));
			dayTotals = zeros(8);
			dayPayments = zeros(10);
			receiptsInZ = 0;
			periodStart = null;
			cash = money("0");
			cashIn = money("0");
			cashOut = money("0");
		}
		return new Reply(fields.toArray(new String[0]));
	}

	private Reply cashInOut(List<String> f) throws DeviceError {
		int type = integer(f, 0);
		BigDecimal amount = decimal(f, 1).abs();
		if (type != 0 && type != 1) {
			throw syntax();
		}
		if (receipt != null) {
			throw new DeviceError(ERR_RECEIPT_OPEN);
		}
		if (type == 0) {
			cash = cash.add(amount);
			cashIn = cashIn.add(amount);
		} else {
			if (amount.compareTo(cash) > 0) {
				throw new DeviceError(ERR_NOT_ENOUGH_CASH);
			}
			cash = cash.subtract(amount);
			cashOut = cashOut.add(amount);
		}
		return new Reply("0", plain(cash), plain(cashIn), plain(cashOut));
	}

	private Reply periodicReport(List<String> f, boolean byDate) throws DeviceError {
		String type = field(f, 0);
		if (!type.equals("0") && !type.equals("1")) {
			throw syntax();
		}
		if (receipt != null) {
			throw new DeviceError(ERR_RECEIPT_OPEN);
		}
		if (selectZ(f.subList(1, f.size()), byDate).isEmpty()) {
			throw new DeviceError(ERR_NO_DATA);
		}
		return new Reply("0");
	}

	private Reply journalPrint(List<String> f) throws DeviceError {
		String option = field(f, 0);
		if (receipt != null) {
			throw new DeviceError(ERR_RECEIPT_OPEN);
		}
		if (option.equals("3")) {
			String number = field(f, 1);
			int type = integer(f, 2);
			for (Document d : electronicJournal) {
				boolean match = type == 1
						? d.fiscal() && number.equals(d.zNumber() + String.format("%04d", d.numberInZ()))
						: d.fiscal() && number.equals(String.valueOf(d.number()));
				if (match) {
					return new Reply("0");
				}
			}
			throw new DeviceError(ERR_NO_DATA);
		}
		if (option.equals("13")) {
			int from = integer(f, 1);
			int to = integer(f, 2);
			for (Document d : electronicJournal) {
				if (d.zNumber() >= from && d.zNumber() <= to) {
					return new Reply("0");
				}
			}
			throw new DeviceError(ERR_NO_DATA);
		}
		throw syntax();
	}

	/** The archived Z reports between two Z numbers or two dates (dd-MM-yy), both included. */
	private List<ZReport> selectZ(List<String> range, boolean byDate) throws DeviceError {
		List<ZReport> selected = new ArrayList<ZReport>();
		if (range.size() < 2) {
			throw syntax();
		}
		if (byDate) {
			Date from = date(range.get(0));
			Date to = endOfDay(date(range.get(1)));
			for (ZReport z : zReports) {
				if (!z.date().before(from) && !z.date().after(to)) {
					selected.add(z);
				}
			}
		} else {
			int from = integer(range, 0);
			int to = integer(range, 1);
			for (ZReport z : zReports) {
				if (z.number() >= from && z.number() <= to) {
					selected.add(z);
				}
			}
		}
		return selected;
	}

	// ---- XML export (128) -----------------------------------------------------------------

	/**
	 * "0\targs\t" starts a download: a Z range, a date range or a month builds the export set and
	 * selects its file list; a file name selects that file of the set. Each "1\t" then gives the
	 * header (name, size) and then the base64 chunks of the selected file.
	 */
	private Reply export(List<String> f) throws DeviceError {
		String op = field(f, 0);
		if (op.equals("1")) {
			if (exportContent == null) {
				throw new DeviceError(ERR_NO_DATA);
			}
			if (!exportHeaderSent) {
				exportHeaderSent = true;
				return new Reply("0", baseName(exportName), String.valueOf(exportContent.length));
			}
			int n = Math.min(CHUNK, exportContent.length - exportOffset);
			String chunk = Base64.getEncoder().encodeToString(Arrays.copyOfRange(exportContent, exportOffset, exportOffset + n));
			exportOffset += n;
			if (exportOffset >= exportContent.length) {
				exportContent = null;
			}
			return new Reply("0", chunk);
		}
		if (!op.equals("0") || f.size() < 2) {
			throw syntax();
		}
		List<String> args = f.subList(1, f.size());
		if (args.size() == 1 && !args.get(0).matches("\\d\\d-\\d\\d-\\d\\d")) {
			String name = args.get(0);
			for (Map.Entry<String, byte[]> e : exportFiles.entrySet()) {
				if (e.getKey().equals(name) || baseName(e.getKey()).equals(name)) {
					select(e.getKey(), e.getValue());
					return new Reply("0");
				}
			}
			throw new DeviceError(ERR_NO_DATA);
		}
		List<ZReport> selected;
		String period;
		if (args.size() == 1) {
			Calendar month = Calendar.getInstance();
			month.setTime(date(args.get(0)));
			selected = new ArrayList<ZReport>();
			for (ZReport z : zReports) {
				Calendar c = Calendar.getInstance();
				c.setTime(z.date());
				if (c.get(Calendar.YEAR) == month.get(Calendar.YEAR) && c.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
					selected.add(z);
				}
			}
			period = format("MM-yyyy", month.getTime());
		} else {
			boolean byDate = args.get(0).matches("\\d\\d-\\d\\d-\\d\\d");
			selected = selectZ(args, byDate);
			period = args.get(0) + "_" + args.get(1);
		}
		if (selected.isEmpty()) {
			throw new DeviceError(ERR_NO_DATA);
		}
		buildExport(selected, period);
		Map.Entry<String, byte[]> list = exportFiles.entrySet().iterator().next();
		select(list.getKey(), list.getValue());
		return new Reply("0");
	}

	private void select(String name, byte[] content) {
		exportName = name;
		exportContent = content;
		exportOffset = 0;
		exportHeaderSent = false;
	}

	/** The list file first, then one XML file per Z report and the signature of the period. */
	private void buildExport(List<ZReport> selected, String period) {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		StringBuilder signature = new StringBuilder("Semnatura perioada " + period + " " + serialNumber + "\n");
		for (ZReport z : selected) {
			String name = serialNumber + "/Z_" + serialNumber + "_" + String.format("%04d", z.number()) + "_" + format("yyyyMMdd", z.date()) + ".xml";
			byte[] content = zXml(z).getBytes(StandardCharsets.UTF_8);
			files.put(name, content);
			signature.append(checksum(new String(content, StandardCharsets.UTF_8))).append(' ').append(baseName(name)).append('\n');
		}
		String signatureName = serialNumber + "_" + period.replace("-", "") + ".p7b";
		files.put(signatureName, signature.toString().getBytes(StandardCharsets.UTF_8));
		StringBuilder list = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<files>\n");
		for (String name : files.keySet()) {
			String saveAs = name.endsWith(".p7b") ? "Perioada_raportare.p7b" : baseName(name);
			list.append("<file name=\"").append(name).append("\" saveas=\"").append(saveAs).append("\"/>\n");
		}
		list.append("</files>\n");
		exportFiles.clear();
		exportFiles.put("List_file.xml", list.toString().getBytes(StandardCharsets.UTF_8));
		exportFiles.putAll(files);
	}

	private String zXml(ZReport z) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		x.append("<Z nr=\"").append(z.number()).append("\" serie=\"").append(serialNumber).append("\" cui=\"").append(fiscalCode)
				.append("\" data=\"").append(format(DATE_TIME, z.date())).append("\">\n");
		x.append("  <Bonuri numar=\"").append(z.receipts()).append("\" primul=\"").append(z.firstReceipt()).append("\" ultimul=\"")
				.append(z.lastReceipt()).append("\"/>\n");
		for (int i = 0; i < z.rates().length; i++) {
			x.append("  <Cota poz=\"").append(i + 1).append("\" clasa=\"").append((char) ('A' + i)).append("\" cota=\"")
					.append(plain(z.rates()[i])).append("\" total=\"").append(plain(z.totals()[i])).append("\"/>\n");
		}
		for (int i = 0; i < z.payments().length; i++) {
			if (z.payments()[i].signum() != 0) {
				x.append("  <Plata tip=\"").append(i).append("\" suma=\"").append(plain(z.payments()[i])).append("\"/>\n");
			}
		}
		x.append("  <Numerar intrari=\"").append(plain(z.cashIn())).append("\" iesiri=\"").append(plain(z.cashOut())).append("\"/>\n");
		x.append("</Z>\n");
		return x.toString();
	}

	// ---- helpers --------------------------------------------------------------------------

	private boolean blocked24Hours() {
		return periodStart != null && now().getTime() - periodStart > DAY_MILLIS;
	}

	private Date now() {
		return new Date(System.currentTimeMillis() + clockOffset);
	}

	private String fiscalMemoryNumber() {
		String digits = serialNumber.replaceAll("\\D", "");
		return "0" + String.format("%8s", digits).replace(' ', '0');
	}

	private static String baseName(String name) {
		return name.substring(name.lastIndexOf('/') + 1);
	}

	private static DeviceError syntax() {
		return new DeviceError(ERR_SYNTAX, 0, 0);
	}

	private static String field(List<String> f, int i) throws DeviceError {
		if (f.size() <= i) {
			throw syntax();
		}
		return f.get(i);
	}

	private static int integer(List<String> f, int i) throws DeviceError {
		try {
			return Integer.parseInt(field(f, i).trim());
		} catch (NumberFormatException e) {
			throw syntax();
		}
	}

	private static BigDecimal decimal(List<String> f, int i) throws DeviceError {
		try {
			return new BigDecimal(field(f, i).trim());
		} catch (NumberFormatException e) {
			throw syntax();
		}
	}

	private static Date date(String value) throws DeviceError {
		try {
			return parse(DATE, value);
		} catch (ParseException e) {
			throw syntax();
		}
	}

	private static Date endOfDay(Date day) {
		return new Date(day.getTime() + DAY_MILLIS - 1);
	}

	private static Date parse(String pattern, String value) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		return format.parse(value);
	}

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	private static BigDecimal percent(BigDecimal amount, BigDecimal percent) {
		return amount.multiply(percent).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
	}

	private static BigDecimal money(String value) {
		return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP);
	}

	private static BigDecimal[] zeros(int n) {
		BigDecimal[] a = new BigDecimal[n];
		Arrays.fill(a, BigDecimal.ZERO.setScale(2));
		return a;
	}

	private static String plain(BigDecimal value) {
		return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static String checksum(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 4; i++) {
				sb.append(String.format("%02X", digest[i]));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
