package unnamed;

final class DeviceStatusHandler extends CommandHandler {
    private FiscalPrinterThread2 connection;

    DeviceStatusHandler(FiscalPrinterThread2 connection) {
        super(connection);
        this.connection = connection;
    }

    /**
     * Passes device status to the UI's onDateTime. Any other response type fails the cast.
     */
    @Override
    public final void execute(PrinterSession session, Response2 response, Command2 fiscalCommand) {
        DeviceStatusResponse deviceStatusResponse = (DeviceStatusResponse) response;
        connection.userInterface.onDateTime(deviceStatusResponse);
    }
}
