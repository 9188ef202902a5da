/*
 * Base for handlers that run one command against a session and the previous response, over a
 * shared connection.
 */
package unnamed;

abstract class CommandHandler {

    FiscalPrinterThread2 connection;

    CommandHandler(FiscalPrinterThread2 connection) {
        this.connection = connection;
    }

    abstract void execute(PrinterSession session, Response2 previousResponse, Command2 cmd) throws PrinterStateException;
}
