/*
 * Sends messages to the daemon's device-event log at INFO, WARNING or ERROR level; error also
 * passes the message and a title to errorNotifier's showMessageOnFrame after logging.
 */
package unnamed;

import java.util.Properties;

import ro.ixsanix.ecr.EcrMainDaemon;

public final class EcrLogger {
	public EcrMainDaemon daemon;
	public PropertyStore errorNotifier;
	Properties settings;

	public final void info(String message) {
		this.daemon.logDeviceEvent(message, MessageLevel2.INFO);
	}

	/**
	 * Logs the message, then shows it through errorNotifier with title as its title.
	 */
	public final void error(String message, String title) {
		this.daemon.logDeviceEvent(message, MessageLevel2.ERROR);
		this.errorNotifier.showMessageOnFrame(message, title);
	}

	public final void warning(String message) {
		this.daemon.logDeviceEvent(message, MessageLevel2.WARNING);
	}

	/**
	 * Stores the given objects as they are, so daemon must be non-null before any logging method
	 * runs.
	 */
	public EcrLogger(EcrMainDaemon ecrapplication, PropertyStore errorNotifierProperties,
			Properties settings) {
		this.daemon = ecrapplication;
		this.errorNotifier = errorNotifierProperties;
		this.settings = settings;
	}
}
