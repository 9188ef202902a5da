/*
 * Dispatches each printer reply during a transaction by its runtime type. For receipt-open,
 * payment and sale-line replies, a session CRC error first becomes a RECOVERY state exception.
 * Accepted payments and lines are removed from the shared payments and items vectors. Retried or
 * added payment commands go to the front of the connection's pending queue. Report, date-time and
 * XML report replies go to the user interface or the connection, and a cash in/out reply is
 * ignored.
 */
package unnamed;

import java.util.Vector;

final class TransactionResponseHandler extends CommandHandler {
    private FiscalPrinterThread2 connection;
    private Vector payments;
    private Vector items;

    TransactionResponseHandler(FiscalPrinterThread2 connection, Vector payments, Vector items) {
        super(connection);
        this.connection = connection;
        this.payments = payments;
        this.items = items;
    }

    @Override
    final void execute(PrinterSession session, Response2 response, Command2 request) throws PrinterStateException {
        System.out.println("response : " + response);
        if (response instanceof TotalResponse2) {
            if (session.isCrcError()) {
                throw new PrinterStateException(PrinterState.RECOVERY);
            }
            TotalResponse2 totalResponse = (TotalResponse2) response;
            // Any error code other than "0" ends the transaction with
            // FISCAL_RECEIPT_COULD_NOT_BE_OPENED.
            if (!totalResponse.errorCode.equals("0")) {
                throw new PrinterStateException(PrinterState.FISCAL_RECEIPT_COULD_NOT_BE_OPENED);
            }
            this.connection.userInterface.onReceiptOpened(totalResponse);
            return;
        }

        if (response instanceof AmountResponse) {
            if (session.isCrcError()) {
                throw new PrinterStateException(PrinterState.RECOVERY);
            }
            AmountResponse amountResponse = ((AmountResponse) response);
            ReceiptErrorType error;
            if ((error = amountResponse.error) == null) {
                PaymentCommand2 command = (PaymentCommand2) request;
                // The cast to Object selects Vector.remove(Object), which removes the command by
                // equality rather than by index.
                this.payments.remove((Object) command);
                double remains = amountResponse.amount;
                // pay the remaining amount in cash once all payments were accepted
                if (remains > 0 && this.payments.size() == 0 && remains <= connection.getCorrectionMaxValue()) {
                    // Example: with no payments left, 0.40 remaining and a correction limit of
                    // 1.00, a cash payment of 0.40 with type '0' goes to the front of the queue.
                    PaymentCommand2 remainsInCash = new PaymentCommand2('0', remains);
                    connection.pendingCommands.add(0, (Command2) remainsInCash);
                }
                return;
            }

            PaymentCommand2 command;
            // For the "no change and sum too large" error, while increaseCorrections allows
            // another try, the command's sum drops by 0.01 and the command is queued again at the
            // front, so 10.00 becomes 9.99. Other errors, or exhausted corrections, just return.
            if (error == ReceiptErrorType.TIP_PLATA_FARA_REST_SI_SUMA_MAI_MARE && (command = (PaymentCommand2) request).increaseCorrections()) {
                double sumAmount = command.getSumAmount();
                command.setSumAmount(sumAmount - 0.01);
                connection.pendingCommands.add(0, (Command2) command);
                this.payments.remove((Object) command);
            }
            return;
        }

        if (response instanceof NullableStringResponse) {
            if (session.isCrcError()) {
                throw new PrinterStateException(PrinterState.RECOVERY);
            }
            NullableStringResponse nullableStringResponse = (NullableStringResponse) response;
            // A null value marks the sale line as accepted, so it leaves the items vector; a
            // non-null value keeps it there.
            if (nullableStringResponse.value == null) {
                SaleLine line = (SaleLine) request;
                this.items.remove((Object) line);
            }
            return;
        }
        if (response instanceof ReceiptCloseResponse) {
            if (session.isCrcError()) {
                 // On a CRC error, only connection.hasOpenReceipt is called; without one, a close
                 // reply needs no action here.
                 connection.hasOpenReceipt();
            }
            return;
        }

        if (response instanceof XmlReportResponse) {
            // XML report replies go to the connection together with the request they answer.
            connection.handleReply((XmlReportResponse) response, request);
            return;
        }

        if (response instanceof DateTimeResponse) {
            DateTimeResponse dateTime = (DateTimeResponse) response;
            connection.userInterface.onDateTime(dateTime);
            return;
        }
        if (response instanceof ReportResponse) {
            ReportResponse report = (ReportResponse) response;
            // A connect reply is flagged for the UI. An initial-tests reply sets the state before
            // onReport sees it.
            if (request instanceof ConnectRequest) {
                report.xReport = true;
            } else if (request instanceof InitialTestsRequest) {
                connection.state = PrinterState.INITIAL_TESTS;
            }
            connection.userInterface.onReport(report);
            return;
        }


        // Cash in/out replies need no action; a reply of any type not listed above also ends here
        // with no effect.
        if (response instanceof CashInOutResponse) {
            return;
        }

    }
}
