/*
 * Handles the printer's reply to a receipt-cancel command. A reply with a null error logs success
 * and appends "true" to the caller's shared buffer; any other reply is only logged.
 */
package unnamed;

final class CancelReceiptHandler extends CommandHandler {
    private FiscalPrinterThread2 connection;
    private StringBuffer buffer;

    CancelReceiptHandler(FiscalPrinterThread2 connection, StringBuffer buffer) {
        super(connection);
        this.connection = connection;
        this.buffer = buffer;
    }

    @Override
    final void execute(PrinterSession session, Response2 response, Command2 fiscalCommand) {
        CancelReceiptResponse cancelReceiptResponse = (CancelReceiptResponse) response;
        if (cancelReceiptResponse.error == null) {
            connection.logLine("CANCEL RECEIPT RESPONSE SUCCESS");
            // On error the buffer stays unchanged, so "true" in it always means the cancel
            // succeeded.
            buffer.append("true");
        } else {
            connection.logLine("CANCEL RECEIPT RESPONSE ERROR : " + cancelReceiptResponse.error);
        }
    }
}
