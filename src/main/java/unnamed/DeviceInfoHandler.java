package unnamed;

final class DeviceInfoHandler extends CommandHandler {
    private FiscalPrinterThread2 connection;

    DeviceInfoHandler(FiscalPrinterThread2 connection) {
        super(connection);
        this.connection = connection;
    }

    @Override
    public final void execute(PrinterSession session, Response2 response, Command2 fiscalCommand) {
        // Forwards the device info unchanged to the UI's onStatus.
        DeviceInfoResponse deviceInfoResponse = (DeviceInfoResponse) response;
        connection.userInterface.onStatus(deviceInfoResponse);
    }
}
