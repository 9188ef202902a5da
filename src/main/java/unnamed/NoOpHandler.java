/*
 * Command handler whose execute ignores the session, the reply and the command, and does nothing.
 */
package unnamed;

final class NoOpHandler extends CommandHandler {
    NoOpHandler(FiscalPrinterThread2 connection) {
        super(connection);
    }

    @Override
    public final void execute(PrinterSession session, Response2 response, Command2 fiscalCommand) {
    }
}
