/*
 * Routes both display calls to Dialogs helpers on AppWindow.window, passing the text and title
 * through unchanged.
 */
package ro.ixsanix.ecr.datecsgen4;

import ro.prinezo.utils.noarch.ProguardKeepMethods;
import ro.prinezo.utils.noarch.ProguardKeepNames;

import unnamed.AppWindow;
import unnamed.Dialogs;

/**
 * <code>DisplayTypeDesktopImpl</code> Implementeaza ieserile via fereastra desktop.
 * 
 */
public class DisplayTypeDesktopImpl implements DisplayTypeInterface, ProguardKeepMethods, ProguardKeepNames
{

	@Override
	public void showTextToUserAndWait(String text, String title)
	{
		Dialogs.showMessageOnFrame(AppWindow.window, text, title);
	}

	@Override
	public boolean askTextToUserAndWait(String text, String title)
	{
		// The caller gets whatever the yes/no dialog helper returns as the user's answer.
		return Dialogs.askYesNoOnFrame(AppWindow.window, text, title);
	}

}
