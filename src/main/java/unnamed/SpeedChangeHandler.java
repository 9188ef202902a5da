/*
 * Handles the printer's reply to a speed-change command. On success, it saves the parsed speed
 * through the user interface, shows a confirmation and a warning that contains the new value, then
 * calls CommonUtils.exit. On failure, it shows the reply's error code.
 */
package unnamed;

final class SpeedChangeHandler extends CommandHandler {
    private String speed;
    private FiscalPrinterThread2 connection;

    SpeedChangeHandler(FiscalPrinterThread2 connection, String speed) {
        super(connection);
        this.connection = connection;
        this.speed = speed;
    }

    @Override
    public final void execute(PrinterSession session, Response2 response, Command2 fiscalCommand) {
        System.out.println(response);
        // The reply supplies only success and errorCode; the speed itself is the string given to
        // the constructor.
        ParameterResponse connectionTypeResponse = (ParameterResponse) response;
        boolean success = connectionTypeResponse.success;
        if (success) {
            // The same parsed value is saved as the speed setting and shown in the warning text.
            int val = FiscalPrinterThread2.parseSpeed(speed);
            connection.userInterface.saveSpeed(val);
            connection.userInterface.showMessage("Speed Modified OK in ECR");
            connection.userInterface.showWarning("Am modificat viteza in " + val + " . Trebuie sa reporniti echipamentul fiscal SI fiscalWire !! ");
            CommonUtils.exit();
        } else {
            connection.userInterface.showMessage("Could not modify the speed in ECR !! ErrCode : " + connectionTypeResponse.errorCode);
        }
    }
}
