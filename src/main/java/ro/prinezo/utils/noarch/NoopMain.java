package ro.prinezo.utils.noarch;

import java.util.Date;

import unnamed.AppLogger;
import unnamed.CommonUtils;

/**
 * Main class used for programs that we want to be run with an argument
 * but not do anything useful with them.
 */
public class NoopMain {

	/**
	 * Logs the argument count and then each argument with its index, e.g. 0 = "x" , so the
	 * received command line can be read back from noop.log.
	 */
	public static final void main(String[] args) {
		AppLogger.setLogFile("noop.log");
		AppLogger.info(NoopMain.class.getName(),
				"Starting at " + new Date().toString() + " with params (" + args.length + "): ");
		for (int i = 0; i < args.length; i++) {
			AppLogger.info(NoopMain.class.getName(), i + " = \"" + args[i] + "\" , ");	
		}
		AppLogger.info(NoopMain.class.getName(), "Exiting at " + new Date().toString());
		CommonUtils.exit();
	}

}
