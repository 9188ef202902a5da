/*
 * Shows the connection type reported by the printer and, when it is "0" or "1", starts a read of
 * the current speed through FiscalPrinterThread2.
 */
package unnamed;

final class ConnectionTypeHandler extends CommandHandler {
    private FiscalPrinterThread2 connection;

    ConnectionTypeHandler(FiscalPrinterThread2 connection) {
        super(connection);
        this.connection = connection;
    }

    @Override
    public final void execute(PrinterSession session, Response2 response, Command2 fiscalCommand) {
        String msg = "";
        ParameterResponse type = (ParameterResponse) response;
        String value = type.value;
        msg = "Connection Type " + value;
        connection.userInterface.showMessage(msg);
        // Any other value, such as "2", is only shown, and no speed read follows.
        if (value.equalsIgnoreCase("0") || value.equalsIgnoreCase("1")) {
            FiscalPrinterThread2.readCurrentSpeedNow();
        }
    }
}
