package unnamed;

/**
 * Reply to command 62 (read date and time): "dd-MM-yy HH:mm:ss" split into date and time.
 */
public final class DateTimeResponse extends Response2 {

	public String date;
	public String time;

	public DateTimeResponse(String[] fields) {
		if (fields.length > 1 && fields[0].equals("0")) {
			String[] dateTime = fields[1].trim().split(" ");
			date = dateTime[0];
			time = dateTime.length > 1 ? dateTime[1] : "";
		}
	}
}
