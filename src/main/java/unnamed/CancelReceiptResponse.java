package unnamed;

/**
 * Reply to command 60 (cancel the open fiscal receipt): error is null on success, otherwise the
 * device error code.
 */
public final class CancelReceiptResponse extends Response2 {

	public String error;

	public CancelReceiptResponse(String[] fields) {
		if (!fields[0].equals("0")) {
			error = fields[0];
		}
	}
}
