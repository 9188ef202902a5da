/*
 * Keeps the first field of a reply as its error code; with no fields errCode stays null, and
 * toString shows null.
 */
package unnamed;

public final class ErrorResponse extends Response2 {
    private String errCode;

    public ErrorResponse(final String[] data) {
	if (data.length > 0)
	    errCode = data[0];
    }

    @Override
    public final String toString() {
	return "[" + "errCode : " + errCode + " ]";
    }
}
