package unnamed;

/**
 * Reply to command 50 (VAT rates): passed to the callback, which stores the rate map.
 */
final class EmptyCommandHandler extends CommandHandler {

	EmptyCommandHandler(FiscalPrinterThread2 connection) {
		super(connection);
	}

	@Override
	final void execute(PrinterSession session, Response2 response, Command2 command) {
		connection.userInterface.onVatRates((VatRatesResponse) response);
	}
}
