/*
 * Builds the payload of report command 128 for a date range, and defines equality and hash code
 * over the two dates so that equal requests compare and hash alike.
 */
package unnamed;

import java.util.Date;

public final class DateRangeReportCommand extends ReportCommand {
    private Date dateStart;
    private Date dateStop;

    public DateRangeReportCommand(final Date dateStart, final Date dateStop) {
	this.CMD = 128;
	this.dateStart = dateStart;
	this.dateStop = dateStop;
    }

    @Override
    public final byte[] buildData() {
	// The first field is always 0, as in the other report commands; the two dates follow in
	// dateFormat, each ended by a tab.
	String out = "0" + "\t";
	out += DateFormats.formatDate(dateStart, DateFormats.dateFormat) + "\t";
	out += DateFormats.formatDate(dateStop, DateFormats.dateFormat) + "\t";
	return out.getBytes();
    }

    @Override
    public final boolean equals(final Object o) {
	if (this == o)
	    return true;
	if ((o == null) || (getClass() != o.getClass()))
	    return false;
	if (!super.equals(o))
	    return false;
	final DateRangeReportCommand that = (DateRangeReportCommand) o;
	// Both dates must be non-null here and in hashCode, or a NullPointerException is thrown.
	if (!dateStart.equals(that.dateStart))
	    return false;
	if (!dateStop.equals(that.dateStop))
	    return false;
	return true;
    }

    @Override
    public final int hashCode() {
	int result = super.hashCode();
	result = (31 * result) + dateStart.hashCode();
	result = (31 * result) + dateStop.hashCode();
	return result;
    }
}
