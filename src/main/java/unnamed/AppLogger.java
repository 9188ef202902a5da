/*
 * Every public method ends in one synchronized write that tags the message with one of five levels
 * (INFO, DEBUG, WARNING, ERROR, FATAL); the alias methods only pick that level. The static enabled
 * switch and log file path are shared by all callers.
 */
package unnamed;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Application log: each message becomes a timestamped line "LEVEL source: message" (with the
 * stack trace for a Throwable), written to stdout and, once init or setLogFile named it, to the
 * log file.
 */
public final class AppLogger {
	/**
	 * Checked first in every write; false drops each message before any formatting, for stdout and
	 * the file alike.
	 */
	public static boolean enabled = true;
	/**
	 * Null until init or setLogFile runs, so until then lines go only to stdout.
	 */
	private static String logFile;

	public static synchronized void init(String file) {
		logFile = file;
	}

	public static void setLogFile(String file) {
		init(file);
	}

	public static void info(Object source, Object msg) {
		write("INFO", source, msg);
	}

	public static void log(Object source, Object msg) {
		info(source, msg);
	}

	public static void logInfo(Object source, Object msg) {
		info(source, msg);
	}

	public static void logNotice(Object source, Object msg) {
		info(source, msg);
	}

	public static void debug(Object source, Object msg) {
		write("DEBUG", source, msg);
	}

	public static void d(Object source, Object msg) {
		debug(source, msg);
	}

	public static void warning(Object source, Object msg) {
		write("WARNING", source, msg);
	}

	public static void logWarning(Object source, Object msg) {
		warning(source, msg);
	}

	public static void error(Object source, Object msg) {
		write("ERROR", source, msg);
	}

	public static void logError(Object source, Object msg) {
		error(source, msg);
	}

	public static void logException(Object source, Object msg) {
		error(source, msg);
	}

	public static void e(Object source, Object msg) {
		error(source, msg);
	}

	public static void fatal(Object source, Object msg) {
		write("FATAL", source, msg);
	}

	private static synchronized void write(String level, Object source, Object msg) {
		if (!enabled) {
			return;
		}
		// A String source is used as it stands, a Class gives its name, any other object gives its
		// class name and null gives an empty name.
		String name = source instanceof String ? (String) source
				: source instanceof Class ? ((Class<?>) source).getName()
				: source == null ? "" : source.getClass().getName();
		String text = String.valueOf(msg);
		// A Throwable's text becomes its full stack trace, whose first line already holds its
		// toString.
		if (msg instanceof Throwable) {
			StringWriter trace = new StringWriter();
			((Throwable) msg).printStackTrace(new PrintWriter(trace));
			text = trace.toString();
		}
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level + " " + name + ": " + text;
		System.out.println(line);
		if (logFile != null) {
			// The file is opened in append mode and closed again for each line. A failed write is
			// only reported on stderr, and the line has already gone to stdout.
			try (FileWriter out = new FileWriter(logFile, true)) {
				out.write(line + System.lineSeparator());
			} catch (IOException ex) {
				System.err.println("Cannot write " + logFile + ": " + ex);
			}
		}
	}
}
