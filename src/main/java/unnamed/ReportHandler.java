/*
 * Passes the ReportResponse built for command 69 to the connection's user interface; the cast
 * fails for any other reply type.
 */
package unnamed;

final class ReportHandler extends CommandHandler {
    private FiscalPrinterThread2 connection;

    ReportHandler(FiscalPrinterThread2 connection) {
        super(connection);
        this.connection = connection;
    }

    @Override
    public final void execute(PrinterSession session, Response2 response, Command2 fiscalCommand) {
        // Forwards the report reply unchanged to the UI's onReport.
        ReportResponse report = (ReportResponse) response;
        connection.userInterface.onReport(report);
    }
}
