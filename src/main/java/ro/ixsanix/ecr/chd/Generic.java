/*
 * CHD handler that extends the inherited property loading with a forceTotal flag; any value other
 * than "true" (ignoring case) reads as false.
 */
package ro.ixsanix.ecr.chd;

import java.util.Properties;

import unnamed.EcrHandler;

public class Generic extends EcrHandler {

	@Override
	public final void loadProperties(Properties p) {
		super.loadProperties(p);
		boolean forceTotal = Boolean.parseBoolean(p.getProperty("forceTotal", "false"));
	}

}
