package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * One reply of the new-generation Datecs protocol as read by FiscalPrinterThread2: the data, the
 * 8 status bytes and the command code, or a timeout or NAK marker. The status bytes are decoded
 * into errors, warnings and informations; a checksum mismatch only sets crcError.
 */
public final class PrinterSession {

	private byte[] data;
	private int cmd;
	private boolean timeout;
	private boolean nakResponse;
	private boolean crcError;
	private Vector<FiscalMessage> errors = new Vector<FiscalMessage>();
	private Vector<FiscalMessage> warnings = new Vector<FiscalMessage>();
	private Vector<FiscalMessage> infos = new Vector<FiscalMessage>();

	public PrinterSession() {
	}

	public PrinterSession(byte[] data, byte[] status, int cmd) {
		this.data = data;
		this.cmd = cmd;
		for (FiscalMessage message : FiscalMessage.values()) {
			if (message.isSet(status)) {
				switch (message.kind) {
					case ERROR:
						errors.add(message);
						break;
					case WARNING:
						warnings.add(message);
						break;
					default:
						infos.add(message);
						break;
				}
			}
		}
	}

	/**
	 * Splits the data on TAB and builds the reply type of the command; commands whose reply
	 * carries only the error code give an ErrorResponse.
	 */
	public Response2 buildResponse(byte[] data) {
		String[] fields = new String(data, StandardCharsets.ISO_8859_1).split("\t");
		switch (cmd) {
			case 48:
				return new TotalResponse2(fields);
			case 49:
				return new NullableStringResponse(fields);
			case 50:
				return new VatRatesResponse(fields);
			case 53:
				return new AmountResponse(fields);
			case 56:
				return new ReceiptCloseResponse(fields);
			case 60:
				return new CancelReceiptResponse(fields);
			case 62:
				return new DateTimeResponse(fields);
			case 69:
				return new ReportResponse(fields);
			case 70:
				return new CashInOutResponse(fields);
			case 90:
				return new DiagnosticResponse(fields);
			case 99:
				return new TextResponse(fields);
			case 128:
				return new XmlReportResponse(fields);
			case 255:
				return new ParameterResponse(fields);
			default:
				return new ErrorResponse(fields);
		}
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * A frame was read completely; a checksum mismatch still counts, handlers test isCrcError.
	 */
	public boolean isCorectResponse() {
		return data != null && !timeout && !nakResponse;
	}

	public boolean isTimeout() {
		return timeout;
	}

	public void setTimeout(boolean timeout) {
		this.timeout = timeout;
	}

	public boolean isNakResponse() {
		return nakResponse;
	}

	public void setNakResponse(boolean nakResponse) {
		this.nakResponse = nakResponse;
	}

	public boolean isCrcError() {
		return crcError;
	}

	public void setCrcError(boolean crcError) {
		this.crcError = crcError;
	}

	public Vector<FiscalMessage> getErrors() {
		return errors;
	}

	public Vector<FiscalMessage> getWarnings() {
		return warnings;
	}

	public Vector<FiscalMessage> getInfos() {
		return infos;
	}
}
