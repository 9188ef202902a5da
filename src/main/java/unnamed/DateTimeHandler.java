package unnamed;

final class DateTimeHandler extends CommandHandler {
    private FiscalPrinterThread2 connection;

    DateTimeHandler(FiscalPrinterThread2 connection) {
        super(connection);
        this.connection = connection;
    }

    /**
     * Passes the device date and time to the UI's onDateTime. Any other response type fails the cast.
     */
    @Override
    public final void execute(PrinterSession session, Response2 response, Command2 fiscalCommand) {
        DateTimeResponse dateTime = (DateTimeResponse) response;
        connection.userInterface.onDateTime(dateTime);
    }
}
