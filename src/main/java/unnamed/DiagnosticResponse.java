package unnamed;

/**
 * Reply to command 90 (diagnostic information):
 * error code, model, firmware revision, firmware date, firmware time, checksum, switches,
 * serial number, fiscal memory number. An error reply leaves model and serial number null.
 */
public final class DiagnosticResponse extends Response2 {

	public String model;
	public String serialNumber;

	public DiagnosticResponse(String[] fields) {
		if (fields.length > 7 && fields[0].equals("0")) {
			model = fields[1];
			serialNumber = fields[7];
		}
	}
}
