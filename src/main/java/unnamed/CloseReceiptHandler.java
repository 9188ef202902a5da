/*
 * Handles a receipt-close reply by appending "true" to the caller's buffer when the close counts
 * as done.
 */
package unnamed;

final class CloseReceiptHandler extends CommandHandler {
    private StringBuffer buffer;
    private FiscalPrinterThread2 connection;

    CloseReceiptHandler(FiscalPrinterThread2 connection, StringBuffer buffer) {
        super(connection);
        this.connection = connection;
        this.buffer = buffer;
    }

    @Override
    final void execute(PrinterSession session, Response2 response, Command2 request) {
        ReceiptCloseResponse closeResponse = (ReceiptCloseResponse) response;
        // A session CRC error returns before the buffer is touched, so the close is not reported.
        if (session.isCrcError()) {
            return;
        }
        // With no recovery pending, any reply counts; during recovery, only a reply with success
        // set counts.
        if (!this.connection.needsRecovery || closeResponse.success) {
            buffer.append("true");
        }
    }
}
