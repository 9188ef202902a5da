package unnamed;

import java.util.Arrays;
import java.util.Vector;

/**
 * The lines of a command file's text.
 */
public final class ReceiptFileReader {

	/** Splits on CR, LF or CRLF; trailing empty lines are dropped. */
	public static Vector<String> readLines(String text) {
		return new Vector<String>(Arrays.asList(text.split("\r\n|\r|\n")));
	}
}
