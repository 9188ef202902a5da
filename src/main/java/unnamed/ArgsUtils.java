package unnamed;

/**
 * Command-line arguments.
 */
public final class ArgsUtils {

	/** The value that follows the flag, or null. */
	public static String getValue(String flag, String[] argv) {
		for (int i = 0; argv != null && i < argv.length - 1; i++) {
			if (flag.equals(argv[i])) {
				return argv[i + 1];
			}
		}
		return null;
	}
}
