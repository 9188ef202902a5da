package unnamed;

/**
 * Reply to command 99 (the owner's tax code): kept for device detection and passed to the
 * callback.
 */
final class EmptyCommand2Handler extends CommandHandler {

	EmptyCommand2Handler(FiscalPrinterThread2 connection) {
		super(connection);
	}

	@Override
	final void execute(PrinterSession session, Response2 response, Command2 command) {
		TextResponse text = (TextResponse) response;
		connection.fiscalCode = text.text;
		connection.userInterface.onTaxCode(text);
	}
}
