package unnamed;

/**
 * Status bits of a new-generation Datecs reply, named msg&lt;byte&gt;&lt;bit&gt;. Each one is an error,
 * a warning or an information for the printer thread.
 */
public enum FiscalMessage {
	msg00_SYNTAX_ERROR(0, 0, Kind.ERROR),
	msg11_COMMAND_NOT_ALLOWED_IN_CURRENT_FISCAL_MODE(1, 1, Kind.ERROR),
	msg12_24_hours_since_last_report(1, 2, Kind.ERROR),
	msg20_NO_PAPER(2, 0, Kind.ERROR),
	msg23_FISCAL_RECEIPT_OPEN(2, 3, Kind.INFO);

	enum Kind {
		ERROR,
		WARNING,
		INFO
	}

	final int statusByte;
	final int bit;
	final Kind kind;

	FiscalMessage(int statusByte, int bit, Kind kind) {
		this.statusByte = statusByte;
		this.bit = bit;
		this.kind = kind;
	}

	final boolean isSet(byte[] status) {
		return (status[statusByte] & (1 << bit)) != 0;
	}
}
