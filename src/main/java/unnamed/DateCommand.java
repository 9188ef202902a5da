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
	// The date is sent in the DATE pattern with a trailing tab.
	final String resp = DateFormats.formatDate(date,
		DateFormats.dateFormat);
	return (resp + "\t").getBytes();
    }
}
