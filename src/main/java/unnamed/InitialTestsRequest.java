package unnamed;

/**
 * Z report: command 69 with the report type "Z". The reply is a ReportResponse, after which
 * the device set-up (INITIAL_TESTS) runs again.
 */
public final class InitialTestsRequest extends Command2 {

	public InitialTestsRequest() {
		CMD = 69;
	}

	@Override
	public final byte[] buildData() {
		return "Z\t".getBytes();
	}
}
