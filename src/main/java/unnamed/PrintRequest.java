package unnamed;

/**
 * A print outcome reported for a job without a receipt number: the code passed on to the
 * receipt writers.
 */
public final class PrintRequest {

	public int code;

	public PrintRequest(int code) {
		this.code = code;
	}
}
