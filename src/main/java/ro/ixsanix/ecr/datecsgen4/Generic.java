/*
 * Turns fiscal-printer requests into jobs queued on one printer connection. loadProperties reads
 * the port, speed, licence codes, report folders and display implementation. createDriver uses
 * those settings to build a socket or serial connection, so it must run after loadProperties. The
 * report, cash, date and copy methods each wrap one ReceiptJob and enqueue it at once.
 * printReceipt prevalidates the receipt text with FiscalReceiptParser and passes the result to a
 * ReceiptPrinter2. buildReceiptItems then converts the lines into commands, and the fiscal or
 * non-fiscal receipt is queued before the auxiliary jobs it collected.
 */
package ro.ixsanix.ecr.datecsgen4;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import unnamed.ConfigKey;
import unnamed.MessageCallback;
import unnamed.EcrType;
import unnamed.SerialLibType;
import unnamed.PaymentType;
import unnamed.EcrConfig;
import unnamed.FiscalReceiptParser;
import unnamed.MessageLevel;
import unnamed.ReceiptError;
import unnamed.SocketEcrConnection;
import unnamed.EcrReportDispatcher;
import unnamed.AbstractEcrConnection;
import unnamed.SerialBackend;
import unnamed.DoubleHolder;
import unnamed.FeedPaperCommand;
import unnamed.FooterCommand;
import unnamed.HeaderTextCommand;
import unnamed.FooterTextCommand;
import unnamed.ReceiptJob;
import unnamed.DisplayMode;
import unnamed.ReportType2;
import unnamed.ReportCode;
import unnamed.Command2;
import unnamed.DiscountType;
import unnamed.LicenseManager;
import unnamed.HeaderCommand;
import unnamed.TextCommand;
import unnamed.LineTextCommand;
import unnamed.SaleLine;
import unnamed.ReceiptOptionsCommand;
import unnamed.PaymentCommand2;
import unnamed.DocumentNumberCommand;
import unnamed.ZNumberCommand;
import unnamed.EcrHandler;
import unnamed.FeatureFlag;
import unnamed.FileUtils2;
import unnamed.MathUtils;
import unnamed.DateFormats;
import unnamed.AppLogger;
import unnamed.CommonUtils;
import unnamed.StringUtils;
import unnamed.ReceiptPrinter2;
import unnamed.ReceiptWriter;
import unnamed.AppState;

/**
 * Handler whose every print path ends in driver.enqueue or driver.enqueueReceipt, so all of them
 * except loadProperties, createDriver, initDriver and addReceiptWriter need a driver to exist.
 */
public class Generic extends EcrHandler
{
	/**
	 * Connection that receives every job; it is null until createDriver runs, and each
	 * createDriver call stops and replaces it.
	 */
	protected AbstractEcrConnection driver;
	/**
	 * Taken from the errorNotifications property, default true.
	 */
	public boolean errorNotifications;
	/**
	 * Filled on each loadProperties call from keys prefixed datecs.ecr.code., then ecrLicenceCode
	 * when not blank, then a fixed code; a second call appends the same entries again.
	 */
	private Vector<String> licenceCodes	= new Vector<String>();
	/**
	 * Passed unchanged to each connection constructor.
	 */
	protected int ecrId = 0;

	/**
	 * Comma-separated ecrPortFilters with every "/dev/" removed, so the default becomes ttyS.,
	 * ttyUSB. and COM.
	 */
	private Vector<String> portFilters = new Vector<>();

	/**
	 * A value starting with "tcp" selects the socket connection in createDriver. It must be
	 * non-null before createDriver runs, because createDriver calls startsWith on it.
	 */
	protected String ecrPort = "";
	/**
	 * Baud rate used only for serial connections; the tcp branch passes -1 instead.
	 */
	protected int ecrSpeed = 115200;

	/**
	 * Built in loadProperties around the chosen display implementation and handed to every
	 * connection createDriver builds.
	 */
	protected EcrReportDispatcher displayHandler;
	public Vector<ReceiptWriter> listeners = new Vector<ReceiptWriter>();
	/**
	 * Replaced in loadProperties by the library that the SERIAL_TYPE property names; only the
	 * serial branch passes it on.
	 */
	protected SerialBackend library = SerialBackend.PURE_JAVA;
	protected String reportXmlFolder;
	protected String reportPeriodicFolder;
	protected boolean zReportAutomatic;
	/**
	 * Upper bound passed to both the connection and FiscalReceiptParser, rounded to two decimals
	 * in loadProperties.
	 */
	protected double correctionMaxValue;
	protected boolean copieAtCui;
	/**
	 * Passed unchanged to EcrConfig.setSpeedMapping, default 9=6.
	 */
	protected String speedRemapping;

	/**
	 * Reads all settings into fields without touching an existing connection, except to point it
	 * at the new display handler; createDriver or initDriver must run afterwards to apply port,
	 * speed and folders.
	 */
	@Override
	public final void loadProperties(Properties props)
	{
		// The base class reads its own settings first; fields this class sets afterwards win.
		super.loadProperties(props);

		// Load ECR settings

		ecrPort = props.getProperty("ecrPort");

		// Properties enumeration order is unspecified, so prefixed codes enter licenceCodes in no
		// fixed order.
		for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements();)
		{
			String tmpKey;
			if ((tmpKey = (String) e.nextElement()).startsWith("datecs.ecr.code."))
			{
				String licenceCode = props.getProperty(tmpKey);
				licenceCodes.add(licenceCode);
			}
		}

		String licenceCode = props.getProperty("ecrLicenceCode");
		if (StringUtils.isNotBlank(licenceCode))
		{
			licenceCodes.add(licenceCode);
		}

		// This entry is appended last on every call.
		licenceCodes.add("YOUR_LICENCE_CODE");

		Boolean.parseBoolean(props.getProperty("discountGlobal", "false"));
		Boolean.parseBoolean(props.getProperty("discountLaProdus", "false"));

		errorNotifications = Boolean.parseBoolean(props.getProperty("errorNotifications", "true"));

		// parseInt throws NumberFormatException on a non-numeric ecrId or ecrSpeed, which ends
		// loadProperties before the later settings are read.
		ecrId = Integer.parseInt(props.getProperty("ecrId", "0"));
		ecrSpeed = Integer.parseInt(props.getProperty("ecrSpeed", "115200"));

		// Example: "/dev/ttyS.,COM." becomes "ttyS.,COM." and then splits into ttyS. and COM.
		portFilters = CommonUtils.split(props.getProperty("ecrPortFilters", "/dev/ttyS.,/dev/ttyUSB.,COM.").replace("/dev/", "") , ',');

		System.out.println("Filters: " + portFilters + " ecrId : " + ecrId);

		// The ECR type is fixed here whatever the properties say; buildReceiptItems reads payment
		// types from it.
		ecrType = EcrType.Datecs_NOI_2018_WP_50;

		String typeSerialLibrary = props.getProperty(ConfigKey.SERIAL_TYPE.toString(), SerialLibType.PureJava.toString());

		// valueOf throws IllegalArgumentException when the property names no SerialLibType
		// constant.
		library = SerialLibType.valueOf(typeSerialLibrary).getLibrary();

		reportXmlFolder = props.getProperty(ConfigKey.reportXmlExternalFolderRoot.toString());
		reportPeriodicFolder = props.getProperty(ConfigKey.reportPeriodicExternalFolderRoot.toString());

		zReportAutomatic = Boolean.parseBoolean(props.getProperty(ConfigKey.zReportAutomatic.name(), "true"));
		copieAtCui = Boolean.parseBoolean(props.getProperty(ConfigKey.copieAtCui.name(), "false"));
		speedRemapping = props.getProperty(ConfigKey.speedRemapping.name(), "9=6");

		// Commas are accepted as decimal separators: " 0,054" is trimmed to "0,054", becomes
		// "0.054", parses to 0.054 and rounds to 0.05.
		correctionMaxValue = MathUtils.round(Double.parseDouble(props.getProperty(ConfigKey.correctionMaxValue.toString(), "0.05").trim().replace(",", ".")), 2);


		// The headless flag only chooses which display class name is loaded by reflection below.
		String headless = props.getProperty(ConfigKey.headless.name(), "false");
		String headlessString = "ro.ixsanix.ecr.datecsgen4.DisplayTypeDesktopImpl";
		if(Boolean.parseBoolean(headless))
			headlessString = "ro.ixsanix.ecr.datecsgen4.DisplayTypeHeadlessImpl";

		try
		{
			// Class.newInstance calls the no-argument constructor. A class that does not implement
			// DisplayTypeInterface raises a ClassCastException, which these catch blocks do not
			// handle.
			final EcrReportDispatcher displayHandler = new EcrReportDispatcher(this, (DisplayTypeInterface) Class.forName(headlessString).newInstance());
			this.displayHandler = displayHandler;

			// When loadProperties runs again after a connection exists, that connection is
			// switched to the new handler; a later createDriver passes it anyway.
			if(this.driver != null)
				this.driver.setReportHandler(displayHandler);
		}
		catch (ClassNotFoundException e1)
		{
			// On any of these failures displayHandler keeps its previous value, which is null on
			// the first load, and connections get that value.
			AppLogger.logException(this, e1);
		}
		catch (InstantiationException e1)
		{
			AppLogger.logException(this, e1);
		}
		catch (IllegalAccessException e1)
		{
			AppLogger.logException(this, e1);
		}



	}

	/**
	 * Stores the listener on the current connection; createDriver copies it to any connection that
	 * replaces this one.
	 */
	@Override
	public final void setDetectionListener(MessageCallback listener)
	{
		AppLogger.debug(this, "Set EcrSerialNumberReadInterface to " + listener);
		// The driver must already exist; createDriver creates it.
		this.driver.listener = listener;
	}

	/**
	 * Synchronized with createDriver, so a stop cannot interleave with a connection being
	 * replaced.
	 */
	@Override
	public final synchronized void stopDriver()
	{
		AppLogger.debug(this, "STOPING ECR DRIVER");
		driver.stopThread();
	}


	/**
	 * Builds one EcrConfig from the fields set by loadProperties and wraps it in a socket or
	 * serial connection, keeping the detection listener across the swap.
	 */
	@Override
	public synchronized void createDriver(boolean startNow)
	{
		AppLogger.debug(this, "STARTING ECR DRIVER");

		// The detection listener set on the old connection goes to the new one.
		MessageCallback listener = driver != null ? driver.listener : null;
		// The old connection's thread is stopped before a new connection is built for the same
		// port.
		if (driver != null)
		{
			driver.stopThread();
		}

		if (ecrPort.startsWith("tcp"))
		{
			// The tcp branch passes -1 as speed and sets no serial library; the report settings
			// match the serial branch.
			EcrConfig m = new EcrConfig(ecrPort, -1);
			m.setReportPeriodicalExternalFolderRoot(reportPeriodicFolder);
			m.setReportXmlExternalFolderRoot(reportXmlFolder);
			m.setzReportAutomatic(zReportAutomatic);
			m.setCopieAtCuiAutomatic(copieAtCui);
			m.setSpeedMapping(speedRemapping);

			driver = new SocketEcrConnection(m, displayHandler, ecrId, correctionMaxValue);
		}
		else
		{
			EcrConfig m = new EcrConfig(ecrPort, ecrSpeed);
			m.setLibrary(library);
			m.setReportPeriodicalExternalFolderRoot(reportPeriodicFolder);
			m.setReportXmlExternalFolderRoot(reportXmlFolder);
			m.setzReportAutomatic(zReportAutomatic);
			m.setCopieAtCuiAutomatic(copieAtCui);
			m.setSpeedMapping(speedRemapping);
			driver = new AbstractEcrConnection(m, displayHandler, ecrId, correctionMaxValue);
		}
		// Reattaches the listener saved above; on the first call this sets null.
		driver.listener = listener;

		// When startNow is false the driver is built but idle until startPrinting.
		if(startNow)
			driver.start();
	}

	/**
	 * The X report job is built statically, while printZReport asks the connection instance for
	 * its Z report job.
	 */
	@Override
	public final void printXReport()
	{
		driver.enqueue(AbstractEcrConnection.createXReport());
	}

	/**
	 * Names report result folders when an R line gives none: year, month, day, hour, minute,
	 * second and millisecond joined by underscores.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");


	@Override
	public final void exportXmlReport(Map reportParameters)
	{
		final ReceiptJob job = AbstractEcrConnection.createXmlReport(reportParameters);

		driver.enqueue(job);
	}

	@Override
	public final void printPeriodicReport(Map reportParameters)
	{
		final ReceiptJob job = AbstractEcrConnection.createReport(reportParameters);

		driver.enqueue(job);
	}

	/**
	 * The NR_Z value must be an Integer: a missing key throws NullPointerException on unboxing,
	 * and another type throws ClassCastException. The job holds a single ZNumberCommand marked
	 * last.
	 */
	@Override
	public final void printJournal(Map reportParameters)
	{
		final ReceiptJob job = new ReceiptJob("RaportJE","Comanda");
		int nrZ = (Integer)reportParameters.get("NR_Z");
		ZNumberCommand comanda = new ZNumberCommand(nrZ);
		comanda.setLast(true);
		job.addCommand(comanda);
		driver.enqueue(job);
	}

	/**
	 * A null date is ignored and nothing is queued.
	 */
	@Override
	public final void setDateTime(Date date)
	{
		if(date == null)
			return;

		final ReceiptJob job = AbstractEcrConnection.createDateTimeReceipt(date);

		driver.enqueue(job);
	}

	@Override
	public final void printZReport()
	{
		driver.enqueue(driver.createZReport());
	}

	@Override
	public final void moveCash(double amount)
	{
		driver.enqueue(AbstractEcrConnection.createPaymentReceipt(amount));
	}

	/**
	 * The base class initialises first, then a connection is built and started only when startNow
	 * is true.
	 */
	@Override
	public final void initDriver(boolean startNow)
	{
		super.initDriver(startNow);
		createDriver(startNow);
	}

	/**
	 * Turns the receipt text into printer commands, one line per command letter. Sale, text,
	 * discount and payment lines go into items, while reports, deposits and display commands go
	 * into jobs, which are sent after the receipt. Client fiscal code and copy flag come back
	 * through the StringBuffers.
	 */
	private void buildReceiptItems(String kemStoreReceipt, Vector<Command2> items, Vector<ReceiptJob> jobs,
								   Map<Integer, Integer> paymentLabelMap, Map<Double, Integer> rateMap,
								   StringBuffer clientFiscalCode, Map<String, String> codeAlias, boolean correctBon, double totalBon, double totalTaxFromFile,
								   Vector<Command2> saleCommands, Vector<Command2> freeTextCommands, StringBuffer forceCopy)
	{
		// Two steps make CRLF, lone CR and lone LF equal: "a\r\nb\rc" becomes "a&&&b&&&c" and then
		// "a\nb\nc".
		kemStoreReceipt = kemStoreReceipt.replaceAll("\\r\\n|\\r|\\n", "&&&");
		kemStoreReceipt = kemStoreReceipt.replaceAll("&&&", "\n");

		Vector<String> receiptLines = CommonUtils.split(kemStoreReceipt, '\n');

		// Most recent sale line; per-item discounts from C lines are applied to it.
		SaleLine lastItem = null;

		// Set by an L line, or by payment id 4 when oldSyntax is on. It sends later discounts as
		// whole-receipt commands measured against the running total, instead of changing the last
		// item.
		boolean notaAutomata = false;
		boolean previousItemWasSale = false;
		// Becomes true after the first T line. From then on the user fiscal code is no longer
		// picked up, and an empty T line adds cash only while items exceed payments.
		boolean printingUnpaid = false;
		// Running totals, each kept rounded to two decimals; payments without an explicit amount
		// are derived from their difference.
		double totalRenderedPayments = 0d;
		double lastItemTotal = 0d;
		double totalRenderedItems = 0d;

		// Correction from prevalidation; it is subtracted once, from the first matching payment.
		double totalBonCorrected = MathUtils.round(totalBon, 2);

		MathUtils.round(totalTaxFromFile, 2);

		for(String line : receiptLines)
		{
			String receiptItemInput = FiscalReceiptParser.normalizeReceiptLine(line);

			// Index just past the first ';', or 0 when there is none, so substring(idx) keeps the
			// whole line. Example: "S;Paine;2.50;1" gives idx 2 and "Paine;2.50;1".
			int idx = receiptItemInput.indexOf(";") + 1;


			/**
			 * Print a text line.
			 */
			if (receiptItemInput.startsWith("P"))
			{
				// Each ';' field of a P line is handled as a separate text item.
				Vector<String> elements = CommonUtils.split(receiptItemInput.substring(idx),';');
				for(String item : elements)
				{
					boolean shouldPrint = false;

					// Text lines are printed when the printCodFiscalEnabled feature is on; without it
					// only a description right after a sale, unless it holds a number of more than 5
					// digits.
					if(LicenseManager.getInstance().hasFeature(FeatureFlag.printCodFiscalEnabled))
						shouldPrint = true;
					else if(previousItemWasSale)
					{
						shouldPrint = true;
						// With the feature off, a word that keeps more than five characters after
						// dropping everything except digits and dots blocks the text. "Card
						// 1234567" keeps 7 characters and is not printed; "12.345" keeps 6 and
						// also blocks.
						for(String word : (Vector<String>) CommonUtils.split(item, ' '))
						{
							if(word.replaceAll("[^\\d.]", "").length() > 5)
							{
								shouldPrint = false;
								break;
							}
						}
					}

					if(shouldPrint)
					{
						// split the text into lines of at most 40 characters
						int numLines = item.length() / 40;
						// Ceiling division: a 95-character item gives 95/40 = 2 with remainder 15,
						// so three pieces cover 0-40, 40-80 and 80-95. An empty item gives no
						// pieces.
						if(item.length() - (numLines * 40) > 0)
							numLines++;

						for(int i=0;i< numLines;i++)
						{
							int from = i*40;
							int to = Math.min(item.length(), from + 40);
							String itemPiece = item.substring(from, to);
							// Each piece goes into the receipt items and also into
							// freeTextCommands, which printReceipt uses when the receipt has no
							// sale.
							items.add(new TextCommand(itemPiece));
							freeTextCommands.add(new LineTextCommand(itemPiece));
						}
					}
				}

				// Any P line clears the flag, so only the first P line after a sale gets the
				// description exemption.
				previousItemWasSale = false;
			}
			/**
			 * Sale item.
			 */
			else if (receiptItemInput.startsWith("S"))
			{

				previousItemWasSale = true;

				// Fields read here: 0 name, 1 price, 2 quantity, 3 department, 5 tax group or
				// rate, and optional 8 unit. get throws when fewer than six fields are present.
				Vector<String> elements = CommonUtils.split(receiptItemInput.substring(idx), ';');

				String priceStr = elements.get(1);

				// When priceDigits is positive, the raw price string goes through
				// insertDecimalPoint with that count before parsing.
				if (priceDigits > 0)
				{
					priceStr = CommonUtils.insertDecimalPoint(priceStr, priceDigits);
				}

				// Price is rounded to 2 decimals and quantity to 3; both feed the line total
				// below.
				Double price = MathUtils.round(Double.valueOf(CommonUtils.parseDouble(priceStr)), 2);
				Double cant = MathUtils.round(Double.valueOf(CommonUtils.parseDouble(elements.get(2))), 3);
				String department = elements.get(3);

				Integer taxGroup = -1;
				String qText = elements.get(5);

				// codeAlias must be non-null; an alias found for the tax field replaces it before
				// the rate or group is read.
				String nameAlias = codeAlias.get(qText);

				if(StringUtils.isNotBlank(nameAlias))
				{
					qText = nameAlias;
				}

				// A rate such as "19%" is parsed to 19.0 and looked up in rateMap to find its tax
				// group.
				if (qText.endsWith("%"))
				{
					Double percent = MathUtils.round(Double.valueOf(Double.parseDouble(qText.replace("%", "").trim())), 2);

					if (rateMap == null)
					{
						// invalid data
						items.clear();
						// Clearing the items makes printReceipt print nothing, but report and deposit
						// jobs already collected from earlier lines are still enqueued.
						return;
					}

					taxGroup = rateMap.get(percent);
				}
				else
				{
					// A plain tax field must be an integer, otherwise parseInt throws.
					taxGroup = Integer.parseInt(qText);
				}

				String mUm = "buc";

				if (elements.size() >= 9)
				{
					String tmpUm = elements.get(8).trim();

					if (StringUtils.isNotBlank(tmpUm))
					{
						mUm = tmpUm;
					}
				}

				String denumire = elements.get(0);

				// Names are cut to at most 72 characters.
				int len = Math.min(denumire.length(), 72);

				denumire = denumire.substring(0,len);


				// Only the first character of the group number becomes the tax code, so group 1
				// gives '1' and group 12 also gives '1'.
				lastItem = new SaleLine(denumire, String.valueOf(taxGroup).charAt(0), price, cant, null, null, mUm, department);


				items.add(lastItem);

				saleCommands.add(lastItem);

				// Example: 2.50 × 1.5 = 3.75 becomes lastItemTotal and is added to the running
				// item total.
				lastItemTotal = MathUtils.round(price * cant, 2);
				totalRenderedItems = MathUtils.round(totalRenderedItems + lastItemTotal, 2);


			}
			/**
			 * Discount, markup or reducere commands.
			 */
			else if (receiptItemInput.startsWith("C"))
			{
				previousItemWasSale = false;

				// Field 0 selects the discount kind, and field 1 holds a positive value whose sign
				// is set below.
				Vector<String> elements = CommonUtils.split(receiptItemInput.substring(idx), ';');
				Double value = MathUtils.round(CommonUtils.parseDouble(elements.get(1)), 2);

				// Any other code leaves NO_DISCOUNT, so no item is changed and no switch case
				// matches, giving a delta of 0.
				int discountType = DiscountType.NO_DISCOUNT;

				if (elements.get(0).equals("1"))
				{
					discountType = DiscountType.DISCOUNT_PROCENTUAL;
				}
				else if (elements.get(0).equals("0"))
				{
					discountType = DiscountType.MAJORARE_PROCENTUAL;
				}
				else if (elements.get(0).equals("2"))
				{
					discountType = DiscountType.MAJORARE_VALORIC;
				}
				else if (elements.get(0).equals("3"))
				{
					discountType = DiscountType.DISCOUNT_VALORIC;
				}

				/**
				 * Discount applied to the last sale item.
				 */

				if (notaAutomata == false)
				{
					// With no sale before the C line, no item changes, but the total update below
					// still runs against a reference of 0.
					if (lastItem != null)
					{
						switch (discountType)
						{
							case DiscountType.DISCOUNT_PROCENTUAL:
								lastItem.setReducerePercent(-value);
								break;
							case DiscountType.MAJORARE_PROCENTUAL:
								lastItem.setReducerePercent(value);
								break;
							case DiscountType.DISCOUNT_VALORIC:
								lastItem.setReducereAbs(-value);
								break;
							case DiscountType.MAJORARE_VALORIC:
								lastItem.setReducereAbs(value);
								break;
						}
					}
				}
				else
				{
					/**
					 * Discount sent as a separate receipt command.
					 */
					double convertedValue = value;

					switch (discountType)
					{
						case DiscountType.DISCOUNT_PROCENTUAL:
							convertedValue = -value;
							break;
						case DiscountType.DISCOUNT_VALORIC:
							convertedValue =  -value;
							break;
						case DiscountType.MAJORARE_PROCENTUAL:
							convertedValue =  value;
							break;
						case DiscountType.MAJORARE_VALORIC:
							convertedValue =  value;
							break;
					}

					// The flat command carries the signed value plus the kind, so the printer
					// applies it to the whole receipt.
					items.add(new ReceiptOptionsCommand(true,true,convertedValue, discountType));
				}


				// update total
				double tmpReferenceValue = lastItemTotal;

				if (notaAutomata)
				{
					tmpReferenceValue = totalRenderedItems;
				}

				double tmpPlusValue = tmpReferenceValue;

				switch (discountType)
				{
					case DiscountType.DISCOUNT_PROCENTUAL:
						// Example with a reference of 10.00 and value 10: a percent discount gives
						// 10 + round(-1.00) = 9.00, and a percent markup gives 10 × 110 / 100 =
						// 11.00.
						tmpPlusValue = MathUtils.round(tmpReferenceValue + MathUtils.round(tmpReferenceValue * (-value) / 100d, 2), 2);
						break;
					case DiscountType.MAJORARE_PROCENTUAL:
						tmpPlusValue = MathUtils.round((tmpReferenceValue * (100d + value) / 100d), 2);
						break;
					case DiscountType.DISCOUNT_VALORIC:
						tmpPlusValue = MathUtils.round(tmpPlusValue - MathUtils.round(value, 2), 2);
						break;
					case DiscountType.MAJORARE_VALORIC:
						tmpPlusValue = MathUtils.round(tmpPlusValue + MathUtils.round(value, 2), 2);
						break;
				}

				// Both branches give the signed change tmpPlusValue minus reference; for 10.00 to
				// 9.00 that is -1.00.
				double delta = 0d;

				if (tmpPlusValue > tmpReferenceValue)
				{
					delta = tmpPlusValue - tmpReferenceValue;
				}
				else
				{
					delta = -(tmpReferenceValue - tmpPlusValue);
				}

				totalRenderedItems = totalRenderedItems + delta;

				totalRenderedItems = MathUtils.round(totalRenderedItems, 2);
			}
			/**
			 * Payment mode.
			 */
			else if (receiptItemInput.startsWith("T"))
			{
				previousItemWasSale = false;

				// Only on the first T line, the user fiscal code is moved into clientFiscalCode
				// unless a K line already set one. The value is cleared from AppState so it serves
				// one receipt only, and "CUI 123" becomes "123".
				if(printingUnpaid == false)
				{
					String userFiscalCode = AppState.getInstance().userFiscalCode;

					if (StringUtils.isNotBlank(userFiscalCode))
					{
						if(clientFiscalCode.length() == 0)
							clientFiscalCode.append(userFiscalCode.replaceFirst("^CUI ", ""));
						else
							AppLogger.error(this, "COD FISCAL EXISTENT IN FISIER ("+clientFiscalCode+" ) . IGNOR CODUL FISCAL DE LA UTILIZATOR ( "+ userFiscalCode +" )");
						AppState.getInstance().userFiscalCode = null;
					}
				}

				Vector<String> elements = CommonUtils.splitWithReplacement(receiptItemInput.substring(idx), ';', '_');

				if (elements.size() > 0)
				{
					Integer id = 0;

					try
					{
						// A non-numeric id stays 0 after its stack trace is printed.
						id = Integer.parseInt(elements.get(0));
					}
					catch(NumberFormatException e)
					{
						e.printStackTrace();
					}

					// A label map entry replaces the id from the file before the payment code is
					// built.
					if (paymentLabelMap != null && paymentLabelMap.get(id) != null)
					{
						id = paymentLabelMap.get(id);
					}

					// The payment code is the digit character for the id, so id 1 gives '1'.
					char code = (char)('0' + id.intValue());

					// This continue also skips setting printingUnpaid, so the line counts neither
					// as a payment nor as the first T line.
					if (id.intValue() == 4 && oldSyntax)
					{
						notaAutomata = true;
						continue;
					}

					Double paymentAmount = null;

					if (elements.size() > 1)
					{
						String amountStr = elements.get(1);

						// Only a plain numeric amount with no '_' is used; otherwise the payment
						// falls back to the remaining balance below.
						if(amountStr.contains("_") == false && StringUtils.isNumeric(amountStr))
						{
							if(paymentDigits > 0)
								amountStr = CommonUtils.insertDecimalPoint(amountStr, paymentDigits);

							paymentAmount = MathUtils.round(CommonUtils.parseDouble(amountStr), 2);

							PaymentType type = ecrType.getPayments().get(code);

							// tratare plus rest pentru tipurile care nu permit plus rest
							if(type.isPermiteRest() == false)
							{
								// The correction is taken from the first payment whose type allows
								// no change and is then zeroed. Example: 50.00 with a correction
								// of 0.03 gives 49.97.
								if(correctBon && totalBonCorrected != 0)
								{
									paymentAmount = paymentAmount - totalBonCorrected;

									totalBonCorrected = 0d;
								}
							}
						}
					}

					if(paymentAmount == null)
					{
						// Example: items of 12.50 and earlier payments of 10.00 give a payment of
						// 2.50.
						paymentAmount = totalRenderedItems-totalRenderedPayments;
					}

					PaymentCommand2 paymentCommand = new PaymentCommand2(code, paymentAmount);

					items.add(paymentCommand);

					if(paymentAmount != null)
					{
						totalRenderedPayments += paymentAmount;
					}
				}
				else if (totalRenderedItems > totalRenderedPayments || !printingUnpaid)
				{
					// no payment mode --> cash
					items.add(new PaymentCommand2('0', null));
					totalRenderedPayments = totalRenderedItems;
				}

				printingUnpaid = true;
			}
			/**
			 * Cash deposit or withdrawal.
			 */
			else if (receiptItemInput.startsWith("I"))
			{
				previousItemWasSale = false;

				// Field 0 is the type and field 1 the amount; lines with fewer fields, a
				// non-integer type or a non-numeric amount are skipped silently.
				Vector<String> elements = CommonUtils.splitWithReplacement(receiptItemInput.substring(idx), ';', '_');

				if (elements.size() >= 2)
				{
					String depositOrWithdraw = elements.get(0);
					String amount = elements.get(1);

					if (StringUtils.isInteger(depositOrWithdraw))
					{
						if (StringUtils.isNumeric(amount))
						{
							if (loadDigits > 0)
							{
								amount = CommonUtils.insertDecimalPoint(amount, loadDigits);
							}

							Double depositAmount = CommonUtils.parseDouble(amount);

							int type = Integer.valueOf(depositOrWithdraw,10);

							// Type 1 negates the amount, so "1;100" with loadDigits 0 queues
							// -100.0.
							depositAmount = type == 1 ? -depositAmount : depositAmount;

							// Cash movements go into jobs, which printReceipt enqueues after the
							// receipt.
							jobs.add(AbstractEcrConnection.createPaymentReceipt(depositAmount));
						}
					}
				}
			}
			else if (receiptItemInput.startsWith("X"))
			{
				previousItemWasSale = false;

				jobs.add(AbstractEcrConnection.createXReport());
			}
			else if (receiptItemInput.startsWith("Z"))
			{
				// Any '0' in the line selects an X report, not only a 0 field, so "Z;10" also
				// gives an X report.
				if(receiptItemInput.contains("0"))
				{
					previousItemWasSale = false;

					jobs.add(AbstractEcrConnection.createXReport());

				}
				else
				{
					previousItemWasSale = false;

					jobs.add(driver.createZReport());
				}

			}
			else if (receiptItemInput.startsWith("A"))
			{
				// Z is checked before X, so a line containing both gives a Z report; an A line
				// with neither adds nothing.
				if(receiptItemInput.contains("Z"))
				{
					previousItemWasSale = false;

					jobs.add(driver.createZReport());

				}
				else if(receiptItemInput.contains("X"))
				{
					previousItemWasSale = false;

					jobs.add(AbstractEcrConnection.createXReport());
				}

			}
			else if (receiptItemInput.startsWith("D"))
			{
				previousItemWasSale = false;

				// printReceipt reads this buffer with Boolean.parseBoolean to decide whether a
				// copy is forced.
				forceCopy.append("true");
			}

			else if (receiptItemInput.startsWith("K"))
			{
				// client fiscal code
				clientFiscalCode.setLength(0);

				Vector<String> elements = CommonUtils.split(receiptItemInput.substring(idx), ';');

				if(elements.size() > 0)
				{
					clientFiscalCode.append(elements.get(0));
				}
			}
			else if (receiptItemInput.startsWith("L"))
			{
				notaAutomata = true;
			}
			else if (receiptItemInput.startsWith("V"))
			{
				// Without the feature the line is skipped before previousItemWasSale is reset.
				if(LicenseManager.getInstance().hasFeature(FeatureFlag.afisajClientEnabled) == false)
					continue;

				previousItemWasSale = false;

				Vector<String> args = CommonUtils.split(receiptItemInput.substring(idx), ';');

				// Every mode except CLEAR needs field 1 as the display text.
				DisplayMode displayMode = DisplayMode.getByCod(args.get(0));

				String displayText = "";

				if(displayMode != DisplayMode.CLEAR)
				{
					displayText = args.get(1);
				}

				Command2 displayComand = null;

				switch(displayMode)
				{
					case CLEAR:
						displayComand = new FeedPaperCommand();
						break;
					case FOOTER:
						displayComand = new FooterTextCommand(displayText);
						break;
					case HEADER:
						displayComand = new HeaderTextCommand(displayText);
						break;
				}

				if (displayComand != null)
				{
					// Each display command becomes its own one-command job marked last.
					ReceiptJob job = new ReceiptJob("V_" + new Date(), "Comanda");
					job.addCommand(displayComand);
					displayComand.setLast(true);
					jobs.add(job);
				}
			}
			else if (receiptItemInput.startsWith("R"))
			{
				// Fields 0, 2 and 3 are required; get throws when fewer are present.
				Vector<String> elem = CommonUtils.split(receiptItemInput.substring(idx), ';');

				String repId = elem.get(0);
				String start = elem.get(2);
				String stop = elem.get(3);

				// fields: 0 report code, 2 start, 3 stop, 4 optional results folder name

				String rFolderName = "";

				if (elem.size() >= 5)
				{
					rFolderName = elem.get(4);
				}

				Map reportParameters;

				Date now = new Date();

				ReportCode reportId = ReportCode.getByCod(repId);

				// Each report case runs only when its licence feature is present; otherwise the
				// line adds nothing.
				switch (reportId)
				{
					case z_sumar:

						if (LicenseManager.getInstance().hasFeature(FeatureFlag.periodicReportsEnabled))
						{
							// Z-number bounds must be integers, otherwise parseInt throws out of
							// the whole build.
							Integer zStart = Integer.parseInt(start);
							Integer zStop = Integer.parseInt(stop);

							reportParameters = new Hashtable<String, Object>();
							reportParameters.put("z_start", zStart);
							reportParameters.put("z_stop", zStop);
							reportParameters.put("tip_raport", ReportType2.SUMAR_PRINT);

							String mFolderName = rFolderName;

							if (StringUtils.isNotEmpty(rFolderName))
							{
								mFolderName = rFolderName;
							}
							else
							{
								// Without a folder name, the current time formatted by dateFormat
								// names the results folder.
								mFolderName = dateFormat.format(now);
							}

							reportParameters.put("report_results_folder", mFolderName);

							// printPeriodicReport enqueues on the driver at once rather than
							// adding to jobs, so R-line reports reach the queue before this
							// receipt.
							printPeriodicReport(reportParameters);
						}

						break;

					case z_detaliat:

						if (LicenseManager.getInstance().hasFeature(FeatureFlag.periodicReportsEnabled))
						{
							Integer zStart = Integer.parseInt(start);
							Integer zStop = Integer.parseInt(stop);

							reportParameters = new Hashtable<String, Object>();
							reportParameters.put("z_start", zStart);
							reportParameters.put("z_stop", zStop);
							reportParameters.put("tip_raport", ReportType2.DETALIAT_PRINT);

							String mFolderName = rFolderName;

							if (StringUtils.isNotEmpty(rFolderName))
							{
								mFolderName = rFolderName;
							}
							else
							{
								mFolderName = dateFormat.format(now);
							}

							reportParameters.put("report_results_folder", mFolderName);

							printPeriodicReport(reportParameters);
						}

						break;
					case z_xml:

						if (LicenseManager.getInstance().hasFeature(FeatureFlag.xmlReportsEnabled))
						{
							Integer zStart = Integer.parseInt(start);
							Integer zStop = Integer.parseInt(stop);

							reportParameters = new Hashtable<String, Object>();
							reportParameters.put("z_start", zStart);
							reportParameters.put("z_stop", zStop);

							String mFolderName = rFolderName;

							if (StringUtils.isNotEmpty(rFolderName))
							{
								mFolderName = rFolderName;
							}
							else
							{
								mFolderName = dateFormat.format(now);
							}

							reportParameters.put("report_results_folder", mFolderName);

							exportXmlReport(reportParameters);

						}
						break;

					case data_sumar:
						if (LicenseManager.getInstance().hasFeature(FeatureFlag.periodicReportsEnabled))
						{
							try
							{
								// A bad date is logged and the report skipped; date-range print
								// reports carry no results folder.
								Date dateStart = DateFormats.dateFormat.parse(start);
								Date dateStop = DateFormats.dateFormat.parse(stop);

								reportParameters = new Hashtable<String, Object>();
								reportParameters.put("date_start", dateStart);
								reportParameters.put("date_stop", dateStop);
								reportParameters.put("tip_raport", ReportType2.SUMAR_PRINT);

								printPeriodicReport(reportParameters);

							}
							catch (ParseException e)
							{
								AppLogger.logException(this, e);
							}
						}
						break;



					case data_detaliat:

						if (LicenseManager.getInstance().hasFeature(FeatureFlag.periodicReportsEnabled))
						{
							try
							{
								Date dateStart = DateFormats.dateFormat.parse(start);
								Date dateStop = DateFormats.dateFormat.parse(stop);

								reportParameters = new Hashtable<String, Object>();
								reportParameters.put("date_start", dateStart);
								reportParameters.put("date_stop", dateStop);
								reportParameters.put("tip_raport", ReportType2.DETALIAT_PRINT);

								printPeriodicReport(reportParameters);

							}
							catch (ParseException e)
							{
								AppLogger.logException(this, e);
							}
						}
						break;


					case data_xml:

						if (LicenseManager.getInstance().hasFeature(FeatureFlag.xmlReportsEnabled))
						{
							try
							{
								Date dateStart = DateFormats.dateFormat.parse(start);
								Date dateStop = DateFormats.dateFormat.parse(stop);

								reportParameters = new Hashtable<String, Object>();
								reportParameters.put("date_start", dateStart);
								reportParameters.put("date_stop", dateStop);

								String mFolderName = rFolderName;

								if (StringUtils.isNotEmpty(rFolderName))
								{
									mFolderName = rFolderName;
								}
								else
								{
									mFolderName = dateFormat.format(now);
								}

								reportParameters.put("report_results_folder", mFolderName);

								exportXmlReport(reportParameters);

							}
							catch (ParseException e)
							{
								AppLogger.logException(this, e);
							}
						}
						break;

					case luna_xml:

						if (LicenseManager.getInstance().hasFeature(FeatureFlag.xmlReportsEnabled))
						{
							try
							{
								// Only the start field is used, as the month.
								Date month = DateFormats.dateFormat.parse(start);

								reportParameters = new Hashtable<String, Object>();
								reportParameters.put("month", month);

								String mFolderName = rFolderName;

								if (StringUtils.isNotEmpty(rFolderName))
								{
									mFolderName = rFolderName;
								}
								else
								{
									mFolderName = dateFormat.format(now);
								}

								reportParameters.put("report_results_folder", mFolderName);

								exportXmlReport(reportParameters);

							}
							catch (ParseException e)
							{
								AppLogger.logException(this, e);
							}
						}
						break;
				}

			}
		}
	}

	/**
	 * Runs prevalidation when type, serial number and printer are all given, lets IGNORE_FILE or
	 * enabled prevalidation errors stop the receipt, then enqueues the receipt followed by its
	 * auxiliary jobs.
	 */
	@Override
	public final void printReceipt(String bon, String receiptId, EcrType type, String fiscalSerialNumber, ReceiptPrinter2 printer,
								Map<Integer, Integer> paymentLabelMap, Map<String, String> codeAlias, Map<Integer, Boolean> enabledTaxGroups)
	{
		// When AppState refuses printing, nothing is printed, queued or reported.
		if(!AppState.getInstance().canPrintReceipt())
			return;

		// receiptId splits into the receipt id and its extension.
		String[] elements = FileUtils2.splitFileName(receiptId);
		String bonId = elements[0];
		String extension = elements[1];

		System.out.println("Received bonId \"" + receiptId + "\" items \"" + bon + "\" ecrType : " + type + " serieFiscala : " + fiscalSerialNumber);

		// correctBon is passed to both the parser and buildReceiptItems, so both use the same
		// setting.
		boolean correctBon = LicenseManager.getInstance().hasFeature(FeatureFlag.correctBonEnabled);

		// processReceipt fills these holders; when prevalidation is skipped they keep their
		// initial values for buildReceiptItems.
		DoubleHolder totalBonHolder = new DoubleHolder();
		DoubleHolder totalTaxesHolder = new DoubleHolder();

		boolean prevalidationCheckFailed = false;
		boolean prevalidationFailed = false;

		// Prevalidation runs only when type, serial number and printer are all given; otherwise the receipt
		// goes straight to the driver.
		if(type != null && fiscalSerialNumber != null && printer != null)
		{

			new FiscalReceiptParser();

			Vector<Map<MessageLevel, ReceiptError>> listMessages = new Vector<Map<MessageLevel, ReceiptError>>();

			// Per-line messages come back keyed by line, and general messages are added to
			// listMessages.
			Map<Integer, Vector<Map<MessageLevel, ReceiptError>>> messagesByLine = FiscalReceiptParser.processReceipt(bon, type, correctBon, listMessages,
					priceDigits,paymentDigits,nrLogicMode,
					paymentLabelMap, type.getDiscountAlgorithm(),
					AppState.getInstance().rateMap, codeAlias, oldSyntax, AppState.getInstance().vatPositionEnabled,
					totalBonHolder, totalTaxesHolder, correctionMaxValue);

			System.out.println(messagesByLine);

			// IGNORE_FILE (an answer file fed back in), on a line or in the general messages, stops all printing.
			for(Integer q : messagesByLine.keySet())
			{
				// The switch break only exits the switch, so this check is what stops the scan
				// once IGNORE_FILE is found.
				if(prevalidationFailed)
					break;

				for(Map<MessageLevel, ReceiptError> data : messagesByLine.get(q))
				{
					for (MessageLevel level : data.keySet())
					{
						switch (level)
						{
							case IGNORE_FILE:

								prevalidationFailed = true;
								break;
						}
					}
				}
			}

			for(Map<MessageLevel, ReceiptError> data : listMessages)
			{
				for (MessageLevel level : data.keySet())
				{
					switch (level)
					{
						case IGNORE_FILE:

							prevalidationFailed = true;
							break;
					}
				}

			}

			if(prevalidationFailed == false)
			{
				// The receipt printer gets the receipt before errors are examined, so errors
				// never block it.
				printer.printReceipt(messagesByLine, bon, fiscalSerialNumber, bonId, listMessages, extension);
			}


			// ERROR messages are collected after the receipt printer has run.
			for(Integer q : messagesByLine.keySet())
			{
				if(prevalidationCheckFailed)
					break;

				for(Map<MessageLevel, ReceiptError> data : messagesByLine.get(q))
				{
					for (MessageLevel level : data.keySet())
					{
						switch (level)
						{
							case ERROR:

								prevalidationCheckFailed = true;
								break;
						}
					}
				}
			}

			for(Map<MessageLevel, ReceiptError> data : listMessages)
			{
				for (MessageLevel level : data.keySet())
				{
					switch (level)
					{
						case ERROR:

							prevalidationCheckFailed = true;
							break;
					}
				}

			}
		}

		// IGNORE_FILE also stops the report, deposit and display jobs carried in the receipt text.
		if(prevalidationFailed)
		{
			return;
		}

		// Errors block the ECR receipt only when prevalidation is enabled; single mode then ends.
		if(prevalidationCheckFailed)
		{
			// With prevalidation disabled, errors are ignored and the receipt is printed as given.
			if(isPrevalidareEnabled()) {
				displayHandler.notifyOperation(-1, -1, receiptId, true, -1);
				return;
			}
		}

		// Without a driver, the receipt and its jobs are dropped silently.
		if(driver != null)
		{

			Vector<Command2> receiptItems = new Vector<Command2>();
			Vector<ReceiptJob> auxiliaryJobs = new Vector<ReceiptJob>();

			StringBuffer clientFiscalCode = new StringBuffer();

			Vector<Command2> freeTextCommandVector = new Vector<Command2>();

			Vector<Command2> saleCommandVector = new Vector<Command2>();

			StringBuffer forceCopy = new StringBuffer();

			// The rate map comes from AppState.
			buildReceiptItems(bon, receiptItems, auxiliaryJobs, paymentLabelMap, AppState.getInstance().rateMap, clientFiscalCode, codeAlias,
					correctBon, totalBonHolder.value, totalTaxesHolder.value, saleCommandVector, freeTextCommandVector, forceCopy);

			// With a sale, a fiscal receipt is queued; with only text, the text is wrapped in
			// header and footer as a non-fiscal job; items holding only payments or discounts
			// queue nothing.
			if(receiptItems.size() > 0)
			{
				if(saleCommandVector.size() > 0)
					driver.enqueueReceipt(receiptItems, receiptId, clientFiscalCode.toString(), Boolean.parseBoolean(forceCopy.toString()));
				else if(freeTextCommandVector.size() > 0)
				{
					ReceiptJob job = new ReceiptJob(receiptId+"_nefiscal", "Comanda");

					job.addCommand(new HeaderCommand(true));
					job.addCommandVector(freeTextCommandVector);
					job.addCommand(new FooterCommand(true));
					driver.enqueue(job);
				}
			}

			// Auxiliary jobs follow the receipt in the order their lines appeared.
			for(ReceiptJob j : auxiliaryJobs)
				driver.enqueue(j);
		}
	}

	@Override
	public final void addReceiptWriter(ReceiptWriter writer)
	{
		listeners.add(writer);
	}


	/**
	 * Always reports true; it starts the connection that createDriver built.
	 */
	@Override
	public final boolean startPrinting()
	{
		// createDriver must have created the driver first.
		driver.start();
		return true;
	}


	/**
	 * A null map does nothing. NR_Z and NR_BON must both be Integers, otherwise unboxing or
	 * casting throws before anything is queued.
	 */
	@Override
	public final void printReceiptCopy(Map reportParameters) {
		if (reportParameters != null){

			final ReceiptJob job = new ReceiptJob("copie","Comanda");
			int nrZ = (Integer)reportParameters.get("NR_Z");
			int nrBon = (Integer)reportParameters.get("NR_BON");

			DocumentNumberCommand comanda = new DocumentNumberCommand(nrZ,nrBon,1,nrBon);
			job.addCommand(comanda);
			comanda.setLast(true);
			driver.enqueue(job);
		}
	}

	/**
	 * Only sets reconnectRequested on the current connection; nothing is stopped or cleared here.
	 */
	@Override
	public final void abort()
	{
		driver.reconnectRequested = true;
	}
}
