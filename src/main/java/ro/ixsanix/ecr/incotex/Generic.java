/*
 * Drives the device through an IncotexDriver built on the port read in loadProperties. Reports and
 * cash moves are wrapped as IncotexReceipt objects and handed to that driver. loadProperties must
 * run before createDriver, and a driver must exist before any report, cash or startPrinting call.
 */
package ro.ixsanix.ecr.incotex;

import java.util.Properties;

import unnamed.IncotexDriver;
import unnamed.IncotexReceipt;
import unnamed.IncotexSale;
import unnamed.IncotexCloseSale;
import unnamed.EcrHandler;

public class Generic extends EcrHandler
{

	private String port;

	private IncotexDriver driverThread;

	@Override
	public final void loadProperties(Properties ecrProperties)
	{
		super.loadProperties(ecrProperties);
		final boolean discountGlobal = Boolean.parseBoolean(ecrProperties.getProperty("discountGlobal", "false"));
		final boolean discountLaProdus = Boolean.parseBoolean(ecrProperties.getProperty("discountLaProdus", "false"));

		final boolean errorNotifications = Boolean.parseBoolean(ecrProperties.getProperty("errorNotifications", "true"));

		port = ecrProperties.getProperty("ecrPort", "/dev/ttyS0");
		// The default "/dev/ttyS0" becomes "ttyS0", while a name such as "COM1" passes unchanged.
		port = port.replace("/dev/", "");
	}


	@Override
	public final void printXReport()
	{
		// The X report is sent as a receipt holding one empty sale.
		IncotexReceipt r = new IncotexReceipt();
		r.addSale(new IncotexSale());
		driverThread.sendReceipt(r);
	}

	@Override
	public final void printZReport()
	{
		// The Z report sends an IncotexCloseSale where the X report sends a plain sale.
		IncotexReceipt r = new IncotexReceipt();
		r.addSale(new IncotexCloseSale());
		driverThread.sendReceipt(r);
	}


	@Override
	public final void moveCash(double amount)
	{
		IncotexReceipt r = new IncotexReceipt();
		// A zero amount returns before anything reaches the driver; any other amount, negative
		// included, goes out as a single sale.
		if (amount == 0)
		{
			return;
		}
		r.addSale(new IncotexSale(amount));

		driverThread.sendReceipt(r);
	}

	@Override
	public final void initDriver(boolean startNow)
	{
		super.initDriver(startNow);
		createDriver(startNow);
	}

	/**
	 * Each call builds a new driver thread on the stored port, and it runs only when startNow is true.
	 */
	@Override
	public final void createDriver(boolean startNow)
	{
		driverThread = new IncotexDriver(port);
		driverThread.setName("IncotexImpl");
		if (startNow)
		{
			driverThread.start();
		}

	}

	/**
	 * Starts the driver built by createDriver and then reports false to the caller.
	 */
	@Override
	public final boolean startPrinting()
	{
		driverThread.start();
		return false;
	}


}
