package unnamed;

/**
 * Reply to command 90 (diagnostic information): keeps the serial number, checks the model
 * against the serial library, then reports the detected device with its tax code (read before by
 * command 99).
 */
final class DiagnosticHandler extends CommandHandler {

	DiagnosticHandler(FiscalPrinterThread2 connection) {
		super(connection);
	}

	@Override
	final void execute(PrinterSession session, Response2 response, Command2 command) {
		DiagnosticResponse diagnostic = (DiagnosticResponse) response;
		if (diagnostic.serialNumber == null) {
			connection.logLine("Diagnostic information not read");
			return;
		}
		connection.serialNumber = diagnostic.serialNumber;
		connection.checkModel(diagnostic.model);
		connection.authorize(connection.fiscalCode, connection.serialNumber);
	}
}
