package unnamed;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Amounts as the devices take them, and external commands.
 */
public final class ArgParser {

	/** Two fixed decimals with a dot, e.g. 2.5 gives "2.50". */
	public static String formatAmount(double amount) {
		return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	public static String formatPrice(double price) {
		return formatAmount(price);
	}

	public static String formatQuantity(double quantity) {
		return BigDecimal.valueOf(quantity).setScale(3, RoundingMode.HALF_UP).toPlainString();
	}

	/** A prefix for generated file names: the current time to the millisecond. */
	public static String timestampPrefix() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
	}

	/** Starts the command in the folder without waiting for it; a failure is logged. */
	public static void execute(String command, File dir) {
		try {
			CommonUtils.runCommand(dir.getAbsolutePath(), command.split(" "));
		} catch (IOException e) {
			AppLogger.logException(ArgParser.class, e);
		}
	}
}
