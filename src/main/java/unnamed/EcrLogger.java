package unnamed;

import java.util.Properties;

import ro.ixsanix.ecr.EcrMainDaemon;

/**
 * Sends device events to the daemon log at the matching level.
 */
public final class EcrLogger {
	public EcrMainDaemon daemon;
	public PropertyStore errorNotifier;
	Properties settings;

	public final void info(String paramString) {
		this.daemon.logDeviceEvent(paramString, MessageLevel2.INFO);
	}

	/**
	 * Logs the message, then shows it through errorNotifier with the second argument as its
	 * title.
	 */
	public final void error(String paramString1, String paramString2) {
		this.daemon.logDeviceEvent(paramString1, MessageLevel2.ERROR);
		this.errorNotifier.showMessageOnFrame(paramString1, paramString2);
	}

	public final void warning(String paramString) {
		this.daemon.logDeviceEvent(paramString, MessageLevel2.WARNING);
	}

	public EcrLogger(EcrMainDaemon ecrapplication, PropertyStore errorNotifierProperties,
			Properties settings) {
		this.daemon = ecrapplication;
		this.errorNotifier = errorNotifierProperties;
		this.settings = settings;
	}
}
