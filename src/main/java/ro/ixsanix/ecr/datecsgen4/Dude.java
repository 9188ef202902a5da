package ro.ixsanix.ecr.datecsgen4;

import unnamed.EcrConfig;
import unnamed.AbstractEcrConnection;
import unnamed.SocketEcrConnection;
import unnamed.AppLogger;
import unnamed.MessageCallback;

public class Dude extends Generic
{

	@Override
	public final synchronized void createDriver(final boolean startNow)
	{
		AppLogger.debug(this, "STARTING ECR DRIVER");

		// The old driver is stopped before it is replaced, and synchronized keeps two calls from
		// building drivers at once. The detection listener set on it goes to the new one.
		MessageCallback listener = driver != null ? driver.listener : null;
		if (driver != null)
		{
			driver.stopThread();
		}

		// A port starting with "tcp" selects the network driver with speed -1, while serial ports
		// use the configured ecrSpeed.
		if (ecrPort.startsWith("tcp"))
		{
			final EcrConfig config = new EcrConfig(ecrPort, -1);
			config.setLibrary(library);
			config.setReportPeriodicalExternalFolderRoot(reportPeriodicFolder);
			config.setReportXmlExternalFolderRoot(reportXmlFolder);
			config.setzReportAutomatic(zReportAutomatic);
			config.setCopieAtCuiAutomatic(copieAtCui);
			config.setSpeedMapping(speedRemapping);
			driver = new SocketEcrConnection(config, displayHandler, ecrId, correctionMaxValue);
		}
		else
		{
			final EcrConfig config = new EcrConfig(ecrPort, ecrSpeed);
			config.setLibrary(library);
			config.setReportPeriodicalExternalFolderRoot(reportPeriodicFolder);
			config.setReportXmlExternalFolderRoot(reportXmlFolder);
			config.setzReportAutomatic(zReportAutomatic);
			config.setCopieAtCuiAutomatic(copieAtCui);
			config.setSpeedMapping(speedRemapping);
			driver = new AbstractEcrConnection(config, displayHandler, ecrId, correctionMaxValue);
		}
		driver.listener = listener;

		// With startNow false, the driver is built and configured but not started.
		if (startNow)
		{
			driver.start();
		}
	}

}
