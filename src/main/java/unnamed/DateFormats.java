/*
 * Shared static formatter instances. SimpleDateFormat is not thread-safe, so formatDate locks on
 * the format object itself while it formats.
 */
package unnamed;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared date and number formats. Device dates follow the Datecs protocol (dd-MM-yy); numbers in
 * command files use a dot as decimal separator.
 */
public final class DateFormats {
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yy");
	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yy HH:mm:ss");
	public static final SimpleDateFormat monthFormat = new SimpleDateFormat("MM-yyyy");
	public static final SimpleDateFormat logTimeFormat = new SimpleDateFormat("HH:mm:ss");
	public static final SimpleDateFormat fileTimestamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
	/**
	 * Locale.ROOT keeps the dot as separator whatever the system locale. "0.###" drops trailing
	 * zeros, e.g. 2.50 gives "2.5" and 1.23456 gives "1.235".
	 */
	public static final DecimalFormat decimalFormat = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
	public static final DecimalFormat integerFormat = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ROOT));
	/**
	 * Always two decimals, e.g. 3 gives "3.00".
	 */
	public static final DecimalFormat displayFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

	public static String formatDate(Date date, SimpleDateFormat format) {
		// Callers that share one format object are serialized here, so the format's internal state
		// is not used by two threads at once.
		synchronized (format) {
			return format.format(date);
		}
	}
}
