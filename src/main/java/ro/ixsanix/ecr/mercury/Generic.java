/*
 * Runs the device through a MercuryDriver that works with port filters read from the properties.
 * loadProperties stores the licence code, notification and per-item check flags and the filters;
 * createDriver stops any current driver and builds a new one from those fields, so loadProperties
 * must run first. createDriver and stopDriver are synchronized on this handler. printXReport does
 * nothing here, while printZReport sends a daily Z report.
 */
package ro.ixsanix.ecr.mercury;

import java.util.Properties;
import java.util.Vector;

import unnamed.BaseEcrDriver;
import unnamed.MercuryDriver;
import unnamed.Report;
import unnamed.ReportType;
import unnamed.EcrHandler;
import unnamed.AppLogger;
import unnamed.CommonUtils;

public class Generic extends EcrHandler
{

	private boolean errorNotifications;

	private boolean verifyEachItem;

	private String licenceCode;

	private MercuryDriver driver;

	private Vector portFilters = new Vector();


	@Override
	public final void loadProperties(final Properties ecrProperties)
	{
		super.loadProperties(ecrProperties);
		final boolean forceTotal = Boolean.parseBoolean(ecrProperties.getProperty("forceTotal", "false"));
		final boolean forceTotalAt2Decimals = Boolean
		.parseBoolean(ecrProperties.getProperty("forceTotalAt2Decimals", "false"));
		// Without ecrLicenceCode a built-in default code is used; createDriver copies it into the
		// driver's library field.
		this.licenceCode = ecrProperties.getProperty("ecrLicenceCode",
		"772274515e9e02e8f1aaf17f7b3aac5c56cd85");
		final boolean discountGlobal = Boolean.parseBoolean(ecrProperties.getProperty("discountGlobal", "false"));
		this.errorNotifications = Boolean.parseBoolean(ecrProperties
		.getProperty("errorNotifications", "true"));
		this.verifyEachItem = Boolean.parseBoolean(ecrProperties.getProperty("verifyEachItem", "true"));

		// With the default list, removing "/dev/" gives "ttyS.,ttyUSB.,COM.", which is split at
		// the commas into three filters.
		String filters = ecrProperties.getProperty("ecrPortFilters", "/dev/ttyS.,/dev/ttyUSB.,COM.");
		filters = filters.replace("/dev/", "");
		this.portFilters = CommonUtils.split(filters, ',');

	}

	@Override
	public final void printXReport()
	{
	}

	@Override
	public final synchronized void stopDriver()
	{
		AppLogger.debug(this, "STOPING ECR DRIVER: " + this.driver);
		// Does nothing when no driver has been created yet.
		if (this.driver != null)
		{
			this.driver.stopDriver();
		}
	}

	@Override
	public final void printZReport()
	{
		// Asks for a daily Z report. Nothing prints while no driver exists.
		Report report = new Report(ReportType.DAILY_Z);
		if (this.driver != null)
		{
			this.driver.printer.print(report);
		}

	}

	@Override
	public final void initDriver(final boolean startNow)
	{
		super.initDriver(startNow);
		this.createDriver(startNow);
	}

	@Override
	public final synchronized void createDriver(final boolean startNow)
	{
		AppLogger.debug(this, "STARTING ECR DRIVER: " + this.driver);

		// Calling the synchronized stopDriver from here is allowed because Java monitors are
		// reentrant, and it stops the old driver before its reference is replaced.
		this.stopDriver();

		this.driver = new MercuryDriver(this.portFilters);

		this.driver.library = this.licenceCode;
		// strictMode is switched off on every new driver, whatever the properties say.
		this.driver.strictMode = false;
		this.driver.verifyEachItem = this.verifyEachItem;
		((BaseEcrDriver) this.driver).errorNotifications = this.errorNotifications;
		if (startNow)
		{
			this.driver.startDriver();
		}
	}

	/**
	 * Needs createDriver to have run first, since driver is used here without a null check.
	 */
	@Override
	public final boolean startPrinting()
	{
		// Starts whichever driver createDriver built last.
		this.driver.startDriver();
		return true;
	}

}
