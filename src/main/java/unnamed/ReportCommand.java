/*
 * Base for the report commands, with a factory that picks one subclass from a map of request
 * parameters.
 */
package unnamed;

import java.util.Date;
import java.util.Map;

public abstract class ReportCommand extends Command2 {
    @Override
    public abstract byte[] buildData();

    /**
     * Keys are tried in a fixed order: month, then date_start with date_stop, then z_start with
     * z_stop, then filename, and the first match wins. A pair with only one key present is
     * skipped, and no match returns null. Values are cast, so a wrong type throws
     * ClassCastException. For example, a map with both month and filename set yields a
     * MonthReportCommand.
     */
    public static ReportCommand getInitCommand(final Map map) {
	Object o = null;
	// map contine: "month", "date_start", "date_stop", "z_start", "z_stop", "filename"
	final Object m = map.get("month");
	if (m != null) {
	    final Date date = (Date) m;
	    o = new MonthReportCommand(date);
	    return (ReportCommand) o;
	}
	final Object mapStart = map.get("date_start");
	final Object mapEnd = map.get("date_stop");
	if ((mapStart != null) && mapEnd != null) {
	    o = new DateRangeReportCommand((Date) mapStart, (Date) mapEnd);
	    return (ReportCommand) o;
	}
	final Object mapStartZ = map.get("z_start");
	final Object mapEndZ = map.get("z_stop");
	if ((mapStartZ != null) && mapEndZ != null) {
	    o = new ZRangeReportCommand((Integer) mapStartZ, (Integer) mapEndZ);
	    return (ReportCommand) o;
	}
	final Object mapFilename = map.get("filename");
	if (mapFilename != null) {
	    o = new FileReportCommand((String) mapFilename);
	    return (ReportCommand) o;
	}
	return null;
    }

}
