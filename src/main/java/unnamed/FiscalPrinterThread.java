/*
 * Drives a fiscal printer over a stream pair that subclasses open. Each pass of the outer loop
 * opens a TCP port when portName starts with "tcp" and a serial port otherwise, makes up to three
 * sync attempts, then serves receipts from the persistent queue. A receipt goes through a status
 * check, a cancel of any open receipt, a login, its commands one by one, a total check that pays
 * any remainder in cash, and finally a close or a cancel. Every command gets a packet number, is
 * recorded in pendingPackets, is written by transmit and is matched to its reply by readResponse.
 * All sending happens inside run; addReceipt only touches the queue.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Thread that syncs with the fiscal printer and prints the queued receipts one by one.
 */
public abstract class FiscalPrinterThread extends Thread {

    public InputStream input;
    public OutputStream output;
    public String portName;
    /**
     * Last packet number handed out; nextPacketNo moves it through 1..99.
     */
    private int packetCounter = 0;
    // maps packet numbers to the commands sent
    private Hashtable<Integer, Command> pendingPackets = new Hashtable<Integer, Command>();
    /**
     * Checked by the outer reconnect loop, the sync loop and the receipt loop.
     */
    private boolean running = true;
    private PersistentReceiptQueue receiptQueue;
    /**
     * True once a sync reply has arrived on the current connection; it is reset before each sync
     * round.
     */
    private boolean synced;

    /**
     * The queue is created here through the subclass factory, so createReceiptQueue runs before
     * any subclass constructor body or field initializer.
     */
    public FiscalPrinterThread(String device) {
        portName = device;
        receiptQueue = createReceiptQueue();
    }

    /**
     * The queue synchronizes itself, so this can be called from any thread; run prints the receipt
     * later, when it reaches the front of the queue.
     */
    final public void addReceipt(Receipt receipt) {
        receiptQueue.addReceipt(receipt);
    }

    /**
     * Numbers wrap from 99 back to 1 and are never 0: after 98 come 99 and then 1. These values
     * fit in a signed byte, which readResponse relies on when it reads the number back from the
     * reply.
     */
    private int nextPacketNo() {
        packetCounter += 1;
        if (packetCounter > 99) {
            packetCounter = 1;
        }
        return packetCounter;
    }

    public abstract PersistentReceiptQueue createReceiptQueue();

    public abstract boolean openSerialPort();

    public abstract boolean openTcpPort();

    public abstract void onFinished();

    /**
     * Called in finally after every pass of the outer loop, even when the port failed to open.
     */
    public abstract void disconnect();

    /**
     * Receives IOExceptions from sending and any Exception that escapes a pass of run.
     */
    public abstract void onError(Exception e);

    /**
     * Receives timeout and framing messages as strings, and any non-Exception Throwable from run.
     */
    public abstract void onMessage(Object message);

    /**
     * Called after each failed sync attempt and once after a successful sync.
     */
    public abstract void onPacketDone();

    public abstract void showMessage(String msg, String title);

    public void run() {
        boolean connected = false;
        // A null or blank port name ends the thread at once after one message, with no retry.
        if (portName != null && !portName.trim().equals("")) {
            connected = true;
        }
        if (!connected) {
            showMessage("aclas: port nedefinit. Corectati si reporniti !!",//
                    "Nu pot continua!");
            return;
        }
        while (running) {
            try {
                int tryCount = 3;    // 3 sync attempts
                try {
                    // A half-second pause comes before every connection attempt, including after a
                    // failed open.
                    Thread.sleep(500);
                } catch (InterruptedException iex) {

                }
                if (portName.startsWith("tcp")) {
                    connected = openTcpPort();
                } else {
                    connected = openSerialPort();
                }
                if (!connected) {
                    // A continue inside the try still runs the finally block, so disconnect and
                    // onFinished fire even for a port that never opened.
                    continue;
                }

                synced = false;
                // Each null or error reply, including one lost to a caught exception, uses up one
                // of the three tries. For example, three 15 s timeouts end the round after about
                // 45 s.
                while (tryCount > 0 && !synced && running) {
                    SyncCommand sync = new SyncCommand();
                    sync.setPacketNo(nextPacketNo());
                    // The command is registered before transmit so that readResponse can find it
                    // by its packet number.
                    pendingPackets.put(sync.getPacketNo(), sync);
                    Response response = null;
                    try {
                        response = transmit(sync, output, input);
                    } catch (IOException e) {
                        onError(e);
                    } catch (ArrayIndexOutOfBoundsException aie) {
                        onError(aie);
                    }
                    if (response == null || response.isError()) {
                        onPacketDone();
                        tryCount--;
                    } else {
                        synced = true;
                    }
                }
                // When sync fails, this shows the message, then falls through to the 4.5 s pause
                // and a new connection.
                if (!synced) {
                    showMessage("Casa de marcat nefunctionala!!",//
                            "1. Verificati hartia, 2. restart program, 3. efectuati Z, 4. Contactati suportul tehnic!!!");
                } else {
                    onPacketDone();
                    // The thread stays connected while the queue is empty, polling every 100 ms. A
                    // handled receipt ends this loop, so the next receipt waits for a fresh
                    // connection.
                    while (running && synced) {
                        if (receiptQueue.getReceiptCount() > 0) {
                            Receipt receipt = receiptQueue.getFirstReceipt();
                            // Drops packet numbers left over from earlier commands so that a stale
                            // reply cannot match.
                            pendingPackets.clear();
                            StatusResponse statusResponse = readStatus();
                            // With no status it waits a second and leaves to reconnect; the
                            // receipt stays first in the queue.
                            if (statusResponse == null) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {

                                }
                                break;
                            }
                            // A receipt left open on the device from an earlier attempt is
                            // cancelled before the new one starts.
                            if (statusResponse.isReceiptOpen()) {
                                cancelOpenReceipt();
                                String msg = "anulat bon nefinalizat INAINTE";
                                System.out.println(msg);
                                AppLogger.info(this, msg);
                            }
                            // A failed login skips this receipt and, through the break below,
                            // reconnects with the receipt still queued.
                            if (loginToDevice()) {
                                boolean cancelAfterProducts = false;
                                // Commands go out in queue order with a 100 ms pause after each OK
                                // one. The first command that is not OK stops the rest and marks
                                // the receipt for cancelling.
                                for (Command typedCommand : (Vector<Command>) receipt.get()) {
                                    CommandStatus productStatus = getCommandStatus(typedCommand);
                                    if (!productStatus.equals(CommandStatus.OK)) {
                                        receipt.increaseErrorCount();
                                        String msg = "Produs Netiparit : '" + typedCommand.toString() + "' pe casa fiscala. ";
                                        showMessage(msg, "Atentie");
                                        String msg2 = "INTREGUL BON fiscal a fost anulat !!";
                                        showMessage(msg2, "Atentie");
                                        cancelAfterProducts = true;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {

                                    }
                                }
                                if (!cancelAfterProducts) {
                                    System.out.println("VERIFICARE DUPA PRODUSE");
                                    // readResponse builds a TotalResponse for a TotalCommand, so
                                    // the cast holds whenever a reply came back; null means no
                                    // reply.
                                    TotalResponse responseTotalDue = (TotalResponse) sendCommand(new TotalCommand());
                                    if (responseTotalDue != null) {
                                        Double TotalDePlata = responseTotalDue.totalDue;
                                        if (TotalDePlata == null) {
                                            AppLogger.error(this, "TotaldePlata is NULL !!!");
                                        } else {
                                            AppLogger.info(this, "total de plata " + TotalDePlata);
                                            double sumaTotalaIntrodusa = 0.0;
                                            // Every payment amount is added whatever its send
                                            // status, so a failed payment still counts as entered.
                                            for (Payment payment : receipt.getPayment()) {
                                                CommandStatus status = getCommandStatus(payment);
                                                sumaTotalaIntrodusa += payment.getSuma();
                                                String msg = "PAYMENT STATUS : " + status.toString();
                                                AppLogger.debug(this, msg);
                                                System.out.println(msg);
                                            }
                                            // Example: a total due of 50.00 with payments of 30.00
                                            // gives 20.00, which is sent as one extra payment on
                                            // the receipt's default cash mapping. A difference
                                            // that isPositive rejects, such as -10.00 after paying
                                            // 60.00, sends nothing.
                                            double suma = TotalDePlata - sumaTotalaIntrodusa;
                                            if (CommonUtils.isPositive(suma)) {
                                                AppLogger.info(this, "FORCE TOTAL : " + suma);
                                                // pay the remaining amount with the default cash mapping
                                                Payment payment = new Payment(receipt.getCashDefault().getEcrMapping(), suma);
                                                CommandStatus status = getCommandStatus(payment);
                                                String msg = "FORCE TOTAL STATUS : " + status.toString();
                                                AppLogger.debug(this, msg);
                                                System.out.println(msg);
                                            }
                                        }
                                    } else {
                                        AppLogger.error(this, "responseTotalDue is NULL !!!");
                                    }
                                }
                                boolean requeue = false;
                                System.out.println("VERIFICARE DUPA PAYMENTS");

                                statusResponse = readStatus();
                                // The receipt is cancelled and requeued if the status is unknown,
                                // the receipt is still open after payments, or a product failed. A
                                // product failure therefore adds two to the error count, once at
                                // the product and once here.
                                if (statusResponse == null || statusResponse.isReceiptOpen() || cancelAfterProducts) {
                                    cancelOpenReceipt();
                                    String msg = "Anulare bon nefinalizat DUPA";
                                    System.out.println(msg);
                                    AppLogger.warning(this, msg);
                                    requeue = true;
                                    receipt.increaseErrorCount();
                                } else {
                                    if (statusResponse != null) {
                                        // parseInt throws on a non-numeric receipt number. The
                                        // outer catch then reports it through onError and
                                        // reconnects, and the receipt stays queued without a close
                                        // command.
                                        int ecrReceiptNumber = Integer.parseInt(statusResponse.getReceiptNumber());
                                        String msg = "IDBON : " + ecrReceiptNumber;
                                        System.out.println(msg);
                                        AppLogger.info(this, msg);
                                    }
                                    // The close command's status is not checked; the receipt is
                                    // removed below either way.
                                    CloseReceiptCommand close = new CloseReceiptCommand();
                                    getCommandStatus(close);
                                }
                                if (!requeue) {
                                    receiptQueue.removeReceipt(receipt);
                                } else {
                                    // Starting from a count of 0, one product failure reaches 2
                                    // and the receipt is retried; a second failure reaches 4 and
                                    // the receipt is dropped. Below three, continue retries the
                                    // same receipt at once on this connection.
                                    if (receipt.getErrorCount() >= 3) {
                                        String msg = "ERROR COUNT 3 reached. DO NOT RETRY BON !!";
                                        System.out.println(msg);
                                        AppLogger.warning(this, msg);
                                        receiptQueue.removeReceipt(receipt);
                                        break;
                                    }
                                    continue;
                                }
                            }
                            // Reached after a finished receipt or a failed login; it leaves for
                            // the 4.5 s pause and a reconnect.
                            break;
                        } else {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {

                            }
                        }
                    }
                }
                try {
                    // Pause between connections; disconnect and onFinished run in finally right
                    // after it.
                    Thread.sleep(4500);
                } catch (InterruptedException e) {
                }
            } catch (Exception ex) {
                // Either way the outer loop goes on with a new connection while running is still
                // true.
                onError(ex);
            } catch (Throwable th) {
                onMessage(th);
            } finally {
                disconnect();
                onFinished();
            }
        }

    }

    /**
     * Returns true only for a reply that is not an error; a timeout or an IOException gives false.
     */
    private boolean loginToDevice() {
        LoginCommand login = new LoginCommand();
        login.setPacketNo(nextPacketNo());
        pendingPackets.put(login.getPacketNo(), login);
        Response response = null;
        try {
            response = transmit(login, output, input);
        } catch (IOException e) {
            onError(e);
        }
        if (response != null) {
            if (response.isError()) {
                System.out.println("eroare la login !");
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * run ignores this result and checks the device state afterwards with readStatus.
     */
    private boolean cancelOpenReceipt() {
        CancelCommand cancel = new CancelCommand();
        cancel.setPacketNo(nextPacketNo());
        pendingPackets.put(cancel.getPacketNo(), cancel);
        Response response = null;
        try {
            response = transmit(cancel, output, input);
        } catch (IOException e) {
            onError(e);
        }
        if (response != null) {
            if (!response.isError()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null on a timeout, a bad frame or an IOException. The cast holds because
     * readResponse builds a StatusResponse for a StatusCommand.
     */
    private StatusResponse readStatus() {
        StatusCommand status = new StatusCommand();
        status.setPacketNo(nextPacketNo());
        pendingPackets.put(status.getPacketNo(), status);
        StatusResponse response = null;
        try {
            response = (StatusResponse) transmit(status, output, input);
        } catch (IOException e) {
            onError(e);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * TIMEOUT covers every null reply, including an IOException, a bad frame and an unknown packet
     * number, not only the 15 s wait.
     */
    private CommandStatus getCommandStatus(Command command) {
        Response response = sendCommand(command);
        if (response == null) {
            return CommandStatus.TIMEOUT;
        }
        if (response.isError()) {
            return CommandStatus.ERROR;
        }
        return CommandStatus.OK;
    }

    /**
     * Numbers and registers the command, then sends it; an IOException is reported and gives null.
     */
    private Response sendCommand(Command command) {
        command.setPacketNo(nextPacketNo());
        pendingPackets.put(command.getPacketNo(), command);
        Response response = null;
        try {
            response = transmit(command, output, input);
        } catch (IOException e) {
            e.printStackTrace();
            onError(e);
        }
        return response;
    }

    /**
     * Logs the command class, its log details and its bytes in hex before writing, then blocks in
     * readResponse until the reply arrives or the read gives up.
     */
    private Response transmit(Command command, OutputStream output, InputStream input) throws IOException {
        byte[] commandBytes = command.getBytes();
        System.out.println(DateFormats.dateTimeFormat.format(new Date()) + " Class: " + command.getClass().getName() + " LogDetails : " + command.getLogDetails() + "||");
        System.out.println(DateFormats.dateTimeFormat.format(new Date()) + " HexString: " + Dialogs.bytesToHex(commandBytes) + "||");
        System.out.flush();
        output.write(commandBytes);
        output.flush();
        try {
            return readResponse(input);
        } finally {
            // Only the command awaiting its reply is known: a reply that comes after its read
            // timed out is rejected as unknown instead of taken for a later command's.
            pendingPackets.remove(command.getPacketNo());
        }
    }

    private Response readResponse(InputStream input) throws IOException {
        // Waits up to 15 s for the first byte to arrive, checking every 100 ms.
        long startTime = System.currentTimeMillis();
        int available = 0;
        while (available <= 0 && System.currentTimeMillis() < startTime + 15000L) {
            try {
                Thread.sleep(100); // 100 ms
            } catch (InterruptedException e) {
            }
            available = input.available();
        }
        if (available <= 0) {
            String msg = "Read Timeout expired 15000 millis ";
            System.out.println(msg);
            onMessage(msg);
            (new Exception()).printStackTrace();
            return null;
        }
        // skip everything up to the 0xC0 frame delimiter
        int c = 0;
        // Reads and discards bytes until one is 0xC0 or nothing more is available. If no 0xC0
        // turns up, c ends as some other value and the frame stays empty.
        while (true) {
            if (c == 0xC0) {
                break;
            }
            if (available <= 0) {
                break;
            } else {
                c = input.read();
                available = input.available();
            }
        }
        int index = 0;
        // The frame buffer holds at most 65535 bytes. The frame keeps both delimiters, for example
        // C0 05 ... C0.
        byte[] msg = new byte[65535];
        if (c == 0xC0) {
            msg[0] = (byte) c;
            startTime = System.currentTimeMillis();
            index++;
            // read until the closing 0xC0 delimiter
            while (index < msg.length && System.currentTimeMillis() < startTime + 150000L) {
                if (input.available() > 0) {
                    int len = input.read();
                    msg[index] = (byte) len;
                    index++;
                    if (len == 0xC0) {
                        break;
                    }
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        byte[] response_bytes = new byte[index];
        System.arraycopy(msg, 0, response_bytes, 0, response_bytes.length);
        System.out.println(DateFormats.dateTimeFormat.format(new Date()) + " Read: " + Dialogs.bytesToHex(response_bytes) + "||");
        System.out.flush();
        // Rejects an empty frame, where no delimiter was found, or a lone 0xC0.
        if (response_bytes.length < 2) {
            String msg1 = "Invalid response length : " + response_bytes.length;
            onMessage(msg1);
            return null;
        }
        // Packet numbers 1..99 are positive as bytes, so the lookup key equals the number that was
        // sent. A byte of 0x80 or above turns negative and finds no entry.
        byte responseSequence = response_bytes[1];  // packet number follows the 0xC0 header
        Command originalMessage = pendingPackets.get((int) responseSequence);
        if (originalMessage == null) {
            String msg2 = "Message not found for sequence : " + responseSequence;
            onMessage(msg2);
            (new Exception()).printStackTrace();
            return null;
        }
        if (responseSequence != originalMessage.getPacketNo()) {
            String msg3 = "Secventa gresita : Original message seqence : " + originalMessage.getPacketNo() + " responseSequence : " + responseSequence;
            onMessage(msg3);
            return null;
        }
        Response response = null;
        if (originalMessage != null) {
            // The reply type follows the command class; any other command gets a plain Response.
            if (originalMessage instanceof SyncCommand) {
                response = new SyncResponse(response_bytes);
            } else if (originalMessage instanceof StatusCommand) {
                response = new StatusResponse(response_bytes);
            } else if (originalMessage instanceof TotalCommand) {
                response = new TotalResponse(response_bytes);
            } else {
                response = new Response(response_bytes);
            }
        } else {
            response = new Response(response_bytes);
        }
        return response;
    }

}
