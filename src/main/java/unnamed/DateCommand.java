package unnamed;

import java.util.Date;

public final class DateCommand extends Command2 {
    private Date date;

    public DateCommand(final Date date) {
	this.CMD = 61;
	this.date = date;
    }

    @Override
    public final byte[] buildData() {
	// The date and time are sent in the DATE_TIME pattern with a trailing tab.
	final String resp = DateFormats.formatDate(date,
		DateFormats.dateTimeFormat);
	return (resp + "\t").getBytes();
    }
}
