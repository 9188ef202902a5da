package ro.ixsanix.ecr.datecs;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import unnamed.AppLogger;
import unnamed.ArgParser;
import unnamed.CommonUtils;
import unnamed.EcrConnection;
import unnamed.EcrHandler;
import unnamed.EcrWorker;
import unnamed.EcrWorkerInterface;
import unnamed.ReceiptWriter;
import unnamed.SerialBackend;
import unnamed.StringUtils;

/**
 * Datecs handler that passes work to an EcrWorker. Settings from loadProperties take effect only
 * when createDriver builds the worker.
 */
public class Generic extends EcrHandler {

  /**
   * Created in the constructor; only initDriver writes to it, handing it the inherited payment
   * table.
   */
  private EcrConnection connection;
  private EcrWorkerInterface driver;
  private boolean forceTotal;
  private boolean errorNotifications;
  /**
   * Passed to each new EcrWorker. Entries are only ever appended, so calling loadProperties twice
   * adds the same codes again.
   */
  private Vector licenceCodes = new Vector();
  private int ecrId = 0;
  private Object sendLock = new Object();
  /**
   * Default has three comma-separated entries; split turns the property into this vector.
   */
  private Vector<String> portFilters = new Vector();
  private boolean rts = false;
  private SerialBackend serialLibraryType = SerialBackend.PURE_JAVA;

  @Override
  public final void loadProperties(Properties p) {
    super.loadProperties(p);
    String discountText = p.getProperty("discountText", "Discount");
    String adaosText = p.getProperty("adaosText", "Adaos");
    forceTotal = Boolean.parseBoolean(p.getProperty("forceTotal", "false"));
    boolean forceTotalAt2Decimals = Boolean.parseBoolean(p.getProperty("forceTotalAt2Decimals", "false"));

    // Every property whose key starts with datecs.ecr.code. adds its value, in the order
    // Properties enumerates keys, which is not sorted.
    for ( Enumeration ke = p.propertyNames(); ke.hasMoreElements(); ) {
      String v = (String)ke.nextElement();
      if (v.startsWith("datecs.ecr.code.")) {
        String licence = p.getProperty(v);
        licenceCodes.add(licence);
      }
    }
    // A non-blank ecrLicenceCode is added after the prefixed codes, and the fixed code is always
    // added last.
    String licenceCode = p.getProperty("ecrLicenceCode");
    if (StringUtils.isNotBlank(licenceCode)) {
      licenceCodes.add(licenceCode);
    }
    licenceCodes.add("917b203efec1c523103f234b21b83e53bc3bed1");

    boolean discountGlobal = Boolean.parseBoolean(p.getProperty("discountGlobal", "false"));
    boolean discountLaProdus = Boolean.parseBoolean(p.getProperty("discountLaProdus", "false"));
    errorNotifications = Boolean.parseBoolean(p.getProperty("errorNotifications", "true"));
    // A non-numeric ecrId throws NumberFormatException, and portFilters, rts and serialLibraryType
    // then keep their previous values.
    ecrId = Integer.parseInt(p.getProperty("ecrId", "0"));
    portFilters = CommonUtils.split(p.getProperty("ecrPortFilters", "/dev/ttyS.,/dev/ttyUSB.,COM."), ',');
    boolean useDefaultXmlHandler = Boolean.parseBoolean(p.getProperty("useDefaultXmlHandler", "true"));
    this.rts = Boolean.parseBoolean(p.getProperty("rts", "false"));
    // The value must be the exact name of a SerialBackend constant, or Enum.valueOf throws
    // IllegalArgumentException.
    this.serialLibraryType = SerialBackend.valueOf(p.getProperty("serialLibraryType", "PURE_JAVA"));
    System.out.println("Filters: " + portFilters + " ecrId : " + ecrId);
  }

  /**
   * The connection exists from construction, so initDriver can give it the payment table before
   * any worker is built.
   */
  public Generic() {
    this.connection = new EcrConnection();
  }
  
  @Override
  public final synchronized void stopDriver() {
    // stop
    AppLogger.info(this, "STOPING ECR DRIVER");
    // Requires createDriver to have built the worker.
    driver.stop();
  }

  @Override
  public final synchronized void createDriver(boolean startNow) {
    AppLogger.info(this, "STARTING ECR DRIVER");
    // Error keys are taken from the previous worker after it stops and are handed to the new one;
    // on the first call the list is empty.
    Vector oldErrorKeys = new Vector();
    if (driver != null) {
      driver.stop();
      oldErrorKeys = driver.getState();
    }
    driver = new EcrWorker(licenceCodes, ecrId, oldErrorKeys, rts, serialLibraryType);
    // The three settings are applied before the optional start below, so a started worker already
    // has them.
    driver.setForceTotal(forceTotal);
    driver.setPortFilters(portFilters);
    driver.setErrorNotifications(errorNotifications);
    // When startNow is false, the worker is built but idle until startPrinting.
    if (startNow) {
      driver.start();
    }
  }

  /**
   * X and Z reports do nothing in this handler.
   */
  @Override
  public final void printXReport() {
  }

  @Override
  public final void printZReport() {
  }

  @Override
  public final void moveCash(double amount) {

    // Same line layout as Fprint: 0 after the first semicolon for a positive amount, 1 for a
    // negative one, then the absolute amount. Zero returns before any logging.
    String buf = "";
    String custom = "1";
    if (amount > 0) {
      custom = "0";
      buf =
          "I,1,______,_,__;" + custom + ";"
              + ArgParser.formatAmount(Math.abs(amount))
              + ";;;;\n";
    } else if (amount < 0) {
      custom = "1";
      buf =
          "I,1,______,_,__;" + custom + ";"
              + ArgParser.formatAmount(Math.abs(amount))
              + ";;;;\n";
    } else {
      return;
    }

    // Serialises id creation and sending across threads. Before createDriver the amount is logged but
    // not sent.
    synchronized (sendLock) {
      final String bonId = ArgParser.timestampPrefix() + "_L_numerar";
      System.out.println(
          "Received bonId \""
              + bonId
              + "\" items \""
              + buf
              + "\"");
      if (driver != null)
      {
        driver.sendReceipt(buf, bonId);
      }
    }

    // Logged whether or not a worker existed to send the line.
    AppLogger.debug(this, "Content bon fiscal : " + buf);
  }

  @Override
  public final void initDriver(boolean startNow) {
    super.initDriver(startNow);
    // The connection gets the table after super.initDriver has set it, and before the worker is
    // rebuilt.
    connection.paymentTypes = this.paymentTypes;
    createDriver(startNow);
  }

  @Override
  public final boolean startPrinting() {
    // Needs a worker from createDriver; a worker built with startNow true was already started
    // there.
    driver.start();
    return true;
  }

  @Override
  public final void addReceiptWriter(ReceiptWriter rw) {
    // Registers on the current worker. A worker built later by createDriver is a new object.
    driver.addListener(rw);
  }
}
