/*
 * Runs the device through an OptimusDriver that works with port filters read from the properties.
 * loadProperties stores the notification flag and the filters that createDriver reads, so it must
 * run first. createDriver stops any existing driver before building its replacement, and
 * startPrinting starts whichever driver was built last.
 */
package ro.ixsanix.ecr.optimus;

import java.util.Properties;
import java.util.Vector;

import unnamed.BaseEcrDriver;
import unnamed.OptimusDriver;
import unnamed.EcrHandler;
import unnamed.AppLogger;
import unnamed.CommonUtils;

public class Generic extends EcrHandler {

	private boolean errorNotifications;

	private OptimusDriver driver;

	private Vector portFilters = new Vector();


	@Override
	public final void loadProperties(final Properties ecrProperties)
	{
		super.loadProperties(ecrProperties);
		final boolean forceTotal = Boolean.parseBoolean(ecrProperties.getProperty("forceTotal", "false"));
		String licenceCode = ecrProperties.getProperty("ecrLicenceCode", "772274515e9e02e8f1aaf17f7b3aac5c56cd85");

		final boolean discountGlobal = Boolean.parseBoolean(ecrProperties.getProperty("discountGlobal", "false"));
		this.errorNotifications = Boolean.parseBoolean(ecrProperties
		.getProperty("errorNotifications", "true"));

		// With the default list, removing "/dev/" leaves "ttyS.,ttyUSB.,COM.", which is split at
		// the commas into three filters.
		String filters = ecrProperties.getProperty("ecrPortFilters", "/dev/ttyS.,/dev/ttyUSB.,COM.");
		filters = filters.replace("/dev/", "");
		this.portFilters = CommonUtils.split(filters, ',');

	}

	@Override
	public final void stopDriver() {
		AppLogger.debug(this, "STOPING ECR DRIVER: " + this.driver);
		// Does nothing when no driver has been created yet.
		if (this.driver != null) {
			this.driver.stopDriver();
		}
	}

	@Override
	public final void initDriver(final boolean startNow) {
		super.initDriver(startNow);
		this.createDriver(startNow);
	}

	@Override
	public final void createDriver(final boolean startNow) {
		AppLogger.debug(this, "STARTING ECR DRIVER: " + this.driver);

		// Stopping comes before replacing, so the previous driver is not left running once its
		// reference is overwritten.
		if (this.driver != null) {
			this.driver.stopDriver();
		}

		this.driver = new OptimusDriver("0", this.portFilters);

		((BaseEcrDriver) this.driver).errorNotifications = this.errorNotifications;
		// The new driver starts only when startNow is true. Otherwise startPrinting starts it later.
		if (startNow) {
			this.driver.startDriver();
		}
	}

	/**
	 * Needs a driver from createDriver first; with none, the call throws NullPointerException.
	 */
	@Override
	public final boolean startPrinting() {
		this.driver.startDriver();
		return true;
	}

}
