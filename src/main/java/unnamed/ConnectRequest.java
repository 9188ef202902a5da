package unnamed;

/**
 * X report: command 69 with the report type "X". The reply is a ReportResponse.
 */
public final class ConnectRequest extends Command2 {

	public ConnectRequest() {
		CMD = 69;
	}

	@Override
	public final byte[] buildData() {
		return "X\t".getBytes();
	}
}
