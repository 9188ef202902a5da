package unnamed;

/**
 * Reply to command 255 (read or write a device parameter): the error code and, for a read, the
 * parameter value.
 */
public final class ParameterResponse extends Response2 {

	public String errorCode;
	public boolean success;
	public String value;

	public ParameterResponse(String[] fields) {
		errorCode = fields[0];
		success = errorCode.equals("0");
		if (fields.length > 1) {
			value = fields[1];
		}
	}

	@Override
	public final String toString() {
		return "[errorCode : " + errorCode + " value : " + value + " ]";
	}
}
