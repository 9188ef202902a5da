/*
 * Sends display output to the log at info level as "title : text", so no user is ever shown or
 * asked anything.
 */
package ro.ixsanix.ecr.datecsgen4;

import ro.prinezo.utils.noarch.ProguardKeepMethods;
import ro.prinezo.utils.noarch.ProguardKeepNames;

import unnamed.AppLogger;

/**
 * <code>DisplayTypeHeadlessImpl</code> Implementeaza ieserile via logger.
 * 
 */
public class DisplayTypeHeadlessImpl implements DisplayTypeInterface, ProguardKeepMethods, ProguardKeepNames
{

	@Override
	public void showTextToUserAndWait(String text, String title)
	{
		AppLogger.info(this, title + " : " + text);
	}

	@Override
	public boolean askTextToUserAndWait(String text, String title)
	{
		AppLogger.info(this, title + " : " + text);
		// Every question counts as answered yes, so callers carry on as if the user agreed.
		return true;
	}

}
