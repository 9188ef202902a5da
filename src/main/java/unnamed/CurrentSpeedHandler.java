/*
 * Shows the current speed setting reported by the printer and stores it on the shared connection,
 * where later code reads it as currentSpeedCode.
 */
package unnamed;

final class CurrentSpeedHandler extends CommandHandler {
    private FiscalPrinterThread2 connection;

    CurrentSpeedHandler(FiscalPrinterThread2 connection) {
        super(connection);
        this.connection = connection;
    }

    @Override
    public final void execute(PrinterSession session, Response2 response, Command2 fiscalCommand) {
        String msg = "";
        System.out.println(response);
        // The speed reply arrives as a ParameterResponse. Its value becomes currentSpeedCode.
        String value = ((ParameterResponse) response).value;
        msg = "Current Speed Setting : " + value;
        connection.userInterface.showMessage(msg);
        // The string is stored exactly as received, with no parsing or range check.
        connection.currentSpeedCode = value;
    }
}
