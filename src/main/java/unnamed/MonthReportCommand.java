/*
 * Builds report command 128 for one month: a fixed 0, then the date in dateFormat, each ended by a
 * tab.
 */
package unnamed;

import java.util.Date;

public final class MonthReportCommand extends ReportCommand {
    private Date date;

    public MonthReportCommand(final Date date) {
	this.date = date;
	this.CMD = 128;
    }

    @Override
    public final byte[] buildData() {
	String out = "0" + "\t";
	out += DateFormats.formatDate(date, DateFormats.dateFormat) + "\t";
	return out.getBytes();
    }
}
