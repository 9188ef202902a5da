package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Checks on text typed by the user or read from command files.
 */
public final class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isNotBlank(String s) {
		return s != null && s.trim().length() > 0;
	}

	/** A number with an optional sign and decimals, such as "0.05". */
	public static boolean isNumeric(String s) {
		return s != null && s.matches("-?(\\d+(\\.\\d*)?|\\.\\d+)");
	}

	public static boolean isInteger(String s) {
		return s != null && s.matches("-?\\d+");
	}

	public static boolean isValidDate(String s, SimpleDateFormat format) {
		if (s == null) {
			return false;
		}
		synchronized (format) {
			format.setLenient(false);
			try {
				format.parse(s);
				return true;
			} catch (ParseException e) {
				return false;
			}
		}
	}
}
