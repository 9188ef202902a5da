package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Vector;

import purejavacomm.CommPortIdentifier;
import purejavacomm.SerialPort;

/**
 * Worker of the Datecs old protocol (DP-25, DP-45, DP-05, MP-55KL) on a serial port; TcpEcrDriver
 * is the same over LAN. Jobs wait in a ReceiptQueue kept on disk and are done in order. A command
 * goes out as SOH, LEN, SEQ, CMD, data, 05, BCC(4), 03 (FiscalCommand2.getBytes); the device
 * answers SOH, LEN, SEQ, CMD, data, 04, six status bytes, 05, BCC(4), 03 with the same SEQ, sends
 * SYN (16h) while it is busy and NAK (15h) for a damaged frame. After a NAK, a damaged reply or
 * REPLY_TIMEOUT without a byte the frame is sent again with the same SEQ, which the device answers
 * with its last reply without running the command again.
 */
public class EcrDriver extends Thread {

    static final int REPLY_TIMEOUT = 1000;
    private static final int SEND_ATTEMPTS = 3;

    public MessageCallback serialNumberReadInterface;
    public boolean stopRequested;
    protected final String port;
    protected InputStream input;
    protected OutputStream output;
    private final int speed;
    private EcrCallback callback;
    private final ReceiptQueue queue;
    private final SequenceCounter sequence;
    protected SerialPort serialPort;
    private boolean connected;

    public EcrDriver(String port, int speed, EcrCallback callback, int ecrId) {
        super("Datecs gen3 driver " + ecrId);
        this.port = port;
        this.speed = speed;
        this.callback = callback;
        String name = "_datecs_gen3_persistent_list" + (ecrId > 0 ? "_" + ecrId : "");
        queue = new ReceiptQueue(name);
        sequence = new SequenceCounter(name);
    }

    public final void setCallback(EcrCallback callback) {
        this.callback = callback;
    }

    public final void send(ReceiptJob job) {
        queue.addBon(job);
    }

    /**
     * A fiscal receipt: the commands between open (48, operator 1, password 0001, till 1) and
     * close (56). Text lines built as gen4 TextCommand go out as fiscal text (54); without a sale
     * they make a non-fiscal receipt (38, 42 each, 39).
     */
    public final void print(Vector<FiscalCommand2> commands, String bonId) {
        boolean fiscal = commands.stream().anyMatch(c -> c instanceof SaleItemCommand);
        ReceiptJob job = new ReceiptJob(bonId, "bon");
        job.addCommand(fiscal ? new Command(0x30, "1,0001,1") : new Command(0x26, ""));
        for (FiscalCommand2 c : commands) {
            if (c instanceof TextCommand)
                c = new Command(fiscal ? 0x36 : 0x2A, new String(((TextCommand) c).buildData()).replaceAll("\t+$", ""));
            job.addCommand(c);
        }
        job.addCommand(new Command(fiscal ? 0x38 : 0x27, ""));
        queue.addBon(job);
    }

    public static ReceiptJob xReport() {
        return job("X", new Command(0x45, "2"));
    }

    public static ReceiptJob zReport() {
        return job("Z", new Command(0x45, "0"));
    }

    /**
     * Duplicate of the last fiscal receipt.
     */
    public static ReceiptJob dReport() {
        return job("D", new Command(0x6D, "1"));
    }

    /**
     * Cash in, or cash out for a negative amount.
     */
    public static ReceiptJob amountCommand(double amount) {
        return job("I", new Command(0x46, FiscalUtils.amountFormat.format(amount)));
    }

    private static ReceiptJob job(String key, Command command) {
        ReceiptJob job = new ReceiptJob(key, "report");
        job.addCommand(command);
        return job;
    }

    public final void stopDriver() {
        stopRequested = true;
        interrupt();
        disconnect();
    }

    @Override
    public final void run() {
        while (!stopRequested) {
            try {
                if (!connected) {
                    if (!connect()) {
                        Thread.sleep(3000);
                        continue;
                    }
                    connected = true;
                    identify();
                }
                ReceiptJob job = (ReceiptJob) queue.getBon();
                if (job == null) {
                    Thread.sleep(100);
                    continue;
                }
                process(job);
            } catch (IOException e) {
                AppLogger.error(this, e);
                connected = false;
                disconnect();
            } catch (InterruptedException e) {
                // stopDriver
            }
        }
        disconnect();
    }

    /**
     * Serial number (second to last field of 90) and fiscal code (99) to the detection listener.
     */
    private void identify() throws IOException {
        String[] info = text(execute(new Command(0x5A, ""))).split(",");
        String cui = text(execute(new Command(0x63, ""))).trim();
        if (serialNumberReadInterface != null)
            serialNumberReadInterface.handle(info[info.length - 2].trim(), cui);
    }

    /**
     * The clock is read first; a fiscal receipt left open (a job cut off by a lost connection) is
     * cancelled. A refused command (status general error) cancels the open receipt and ends the
     * job with no receipt number; a lost connection leaves the job in the queue for the next
     * connection.
     */
    private void process(ReceiptJob job) throws IOException {
        FiscalResponse r = execute(new Command(0x3E, ""));
        try {
            callback.onDate(((Cmd62Response) r).getDate());
        } catch (ParseException e) {
            AppLogger.error(this, e);
        }
        if (r.getStatus().contains(ErrorFlag.OPEN_FISCAL_RECEIPT))
            execute(new Command(0x3C, ""));
        for (FiscalCommand2 c : job.getBonVector()) {
            r = execute(c);
            if (r.getStatus().contains(ErrorFlag.GENERAL_ERROR)) {
                if (r.getStatus().contains(ErrorFlag.OPEN_FISCAL_RECEIPT))
                    execute(new Command(0x3C, ""));
                callback.onError("Casa de marcat a refuzat comanda " + c + " (" + job.getKey() + ") : " + r.getStatus());
                break;
            }
            if (r instanceof Cmd56Response) {
                Cmd56Response closed = (Cmd56Response) r;
                job.setNrBonFiscal(closed.getReceiptNumber());
                job.setNrBonWithinCurrentZ(closed.getReceiptsInZ());
                // 64 answers "P,<number of the last Z>,..."
                job.setNrZ(Integer.parseInt(text(execute(new Command(0x40, ""))).split(",")[1].trim()) + 1);
            }
        }
        queue.removeBon(job);
        callback.onPrinted(job, queue.getQueBoonSize() == 0);
    }

    private FiscalResponse execute(FiscalCommand2 command) throws IOException {
        byte seq = sequence.nextSequenceValue();
        byte[] frame = command.getBytes(seq - 0x20);
        for (int attempt = 0; attempt < SEND_ATTEMPTS; attempt++) {
            output.write(frame);
            output.flush();
            FiscalResponse r = readReply(seq);
            if (r != null)
                return r;
        }
        throw new IOException("Casa de marcat nu raspunde la comanda " + command);
    }

    /**
     * The reply carrying seq; null after a NAK, a damaged reply or a timeout. SYN only waits.
     */
    private FiscalResponse readReply(byte seq) throws IOException {
        int b;
        while ((b = read()) >= 0) {
            if (b == 0x15)
                return null;
            if (b != 0x01)
                continue;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while ((b = read()) != 0x03) {
                if (b < 0)
                    return null;
                body.write(b);
            }
            // LEN, SEQ, CMD, data, 04, status(6), 05, BCC(4)
            byte[] f = body.toByteArray();
            if (f.length < 15 || !FrameUtils.verifyChecksum(f, f.length))
                return null;
            if (f[1] != seq)
                continue;
            return FiscalResponse.buildPacked(Arrays.copyOfRange(f, 1, f.length - 5));
        }
        return null;
    }

    private static String text(FiscalResponse r) {
        return new String(r.getDataBlock(), StandardCharsets.ISO_8859_1);
    }

    /**
     * One byte, or -1 after REPLY_TIMEOUT without one.
     */
    protected int read() throws IOException {
        return input.read();
    }

    protected boolean connect() {
        try {
            serialPort = (SerialPort) CommPortIdentifier.getPortIdentifier(port.replace("/dev/", "")).open("fiscalwire", 2000);
            serialPort.setSerialPortParams(speed, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            serialPort.enableReceiveTimeout(REPLY_TIMEOUT);
            input = serialPort.getInputStream();
            output = serialPort.getOutputStream();
            return true;
        } catch (Exception e) {
            AppLogger.error(this, e);
            return false;
        }
    }

    protected void disconnect() {
        if (serialPort != null)
            serialPort.close();
        serialPort = null;
    }

    /**
     * One old-protocol command: the command byte and its data text.
     */
    public static final class Command extends FiscalCommand2 {

        private static final long serialVersionUID = 1L;
        private final int cmd;
        private final String data;

        public Command(int cmd, String data) {
            this.cmd = cmd;
            this.data = data;
        }

        @Override
        protected byte[] buildData() {
            byte[] text = FiscalUtils.toBytes(data);
            byte[] d = new byte[text.length + 1];
            d[0] = (byte) cmd;
            System.arraycopy(text, 0, d, 1, text.length);
            return d;
        }

        @Override
        public String toString() {
            return cmd + " " + data;
        }
    }
}
