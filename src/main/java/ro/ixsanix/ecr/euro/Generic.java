/*
 * Loads the common EcrHandler properties, then reads the forceTotal flag, which is false when the
 * property is absent.
 */
package ro.ixsanix.ecr.euro;

import java.util.Properties;

import unnamed.EcrHandler;

public class Generic extends EcrHandler
{

	@Override
	public final void loadProperties(final Properties ecrProperties)
	{
		super.loadProperties(ecrProperties);
		final boolean forceTotal = Boolean.parseBoolean(ecrProperties.getProperty("forceTotal", "false"));
	}

}
