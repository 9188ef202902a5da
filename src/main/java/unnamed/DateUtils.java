/*
 * Each helper copies the date into a fresh Calendar in the default zone, changes fields and
 * returns a new Date, leaving the argument unchanged. Day boundaries are therefore those of the
 * JVM's default time zone.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar arithmetic on dates.
 */
public final class DateUtils {

	private static Calendar calendar(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	public static Date today() {
		return startOfDay(new Date());
	}

	public static Date startOfDay(Date date) {
		Calendar cal = calendar(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public static Date endOfDay(Date date) {
		Calendar cal = calendar(date);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTime();
	}

	/**
	 * Only the day of the month changes and the time of day is kept, e.g. the 15th at 14:30 gives
	 * the 1st at 14:30.
	 */
	public static Date startOfMonth(Date date) {
		Calendar cal = calendar(date);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return cal.getTime();
	}

	/**
	 * Calendar.add clamps to the last day of the target month, so a day-31 date moved into a
	 * 30-day month lands on the 30th.
	 */
	public static Date addMonths(Date date, int months) {
		Calendar cal = calendar(date);
		cal.add(Calendar.MONTH, months);
		return cal.getTime();
	}

	public static Date nextMonth(Date date) {
		return addMonths(date, 1);
	}

	/** The first day of the month, counted from 0, of the year. */
	public static Date firstDayOf(int month, int year) {
		Calendar cal = Calendar.getInstance();
		// clear() zeroes the time fields, so the result is midnight instead of the current time of
		// day.
		cal.clear();
		cal.set(year, month, 1);
		return cal.getTime();
	}

	public static int dayOfMonth(Date date) {
		return calendar(date).get(Calendar.DAY_OF_MONTH);
	}

	/** The month counted from 1. */
	public static int monthOf(Date date) {
		return calendar(date).get(Calendar.MONTH) + 1;
	}

	public static int yearOf(Date date) {
		return calendar(date).get(Calendar.YEAR);
	}

	/**
	 * Both dates are cut to midnight first, so any two times within the same calendar day match.
	 */
	public static boolean isSameDay(Date first, Date second) {
		return startOfDay(first).equals(startOfDay(second));
	}

	/** The gap between two times as hours, minutes and seconds. */
	public static String formatDifference(long first, long second) {
		// The order of the arguments does not matter. For example, a gap of 3,725,000 ms gives
		// 3725 s, shown as "1 h 2 min 5 s".
		long seconds = Math.abs(first - second) / 1000;
		return String.format("%d h %d min %d s", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
