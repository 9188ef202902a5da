/*
 * Sends receipt text to an MP55Worker. When a printer is given, the text is first validated with
 * FiscalReceiptParser and the parse result is printed through that ReceiptPrinter2. loadProperties
 * fills the serial, licence and correction settings. createDriver turns them into an EcrConfig, a
 * fresh EcrProtocolImpl and a new worker. printReceipt is the shared path, which X report, Z
 * report and cash-move calls also enter with a null printer. AppState supplies the clock sync, the
 * canPrintReceipt gate, the rate map and the ECR type these calls use.
 */
package ro.ixsanix.ecr.datecs;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import unnamed.AppLogger;
import unnamed.ArgParser;
import unnamed.ConfigKey;
import unnamed.DoubleHolder;
import unnamed.EcrHandler;
import unnamed.EcrType;
import unnamed.EcrProtocol;
import unnamed.EcrProtocolImpl;
import unnamed.FeatureFlag;
import unnamed.FileUtils2;
import unnamed.AppState;
import unnamed.FiscalReceiptParser;
import unnamed.LicenseManager;
import unnamed.MathUtils;
import unnamed.MessageCallback;
import unnamed.MessageLevel;
import unnamed.MP55Worker;
import unnamed.ReceiptFileReader;
import unnamed.ReceiptJob;
import unnamed.ReceiptPrinter2;
import unnamed.ReceiptWriter;
import unnamed.SerialLibType;
import unnamed.SerialBackend;
import unnamed.EcrConfig;
import unnamed.StringUtils;

public class NewMP55 extends EcrHandler {

  /**
   * Set from ecrPort by loadProperties, and null when that key is absent.
   */
  private String port = "";
  private int speed = 9600;
  private boolean errorNotifications;
  private Vector licenceCodes = new Vector();
  private EcrProtocol protocol;
  /**
   * Filled by addReceiptWriter; writers are kept on this handler, not passed to the worker.
   */
  public Vector<ReceiptWriter> listeners = new Vector();
  private MP55Worker mp55;
  private boolean rts;
  private boolean forceDtr;
  private boolean shortTake;
  /**
   * serialLibrary and forceDtr both come from the one SerialLibType value read in loadProperties.
   */
  private SerialBackend serialLibrary;
  private boolean processCrcErrors;
  /**
   * Stays null unless flowControl is a non-blank integer; EcrConfig receives it as it is, null
   * included.
   */
  private Integer flowControl;
  /**
   * Tolerance handed to FiscalReceiptParser, rounded to two decimals; the default is 0.05.
   */
  private double correctionMaxValue;

  @Override
  public final void loadProperties(Properties p) {
    super.loadProperties(p);

    port = p.getProperty("ecrPort");
    // A non-numeric ecrSpeed throws NumberFormatException.
    speed = Integer.parseInt(p.getProperty("ecrSpeed", "9600"));

    errorNotifications = Boolean.parseBoolean(p.getProperty("errorNotifications", "true"));

    boolean discountGlobal = Boolean.parseBoolean(p.getProperty("discountGlobal", "false"));
    boolean discountLaProdus = Boolean.parseBoolean(p.getProperty("discountLaProdus", "false"));

    String discountText = p.getProperty("discountText", "Discount");
    String adaosText = p.getProperty("adaosText", "Adaos");

    // Licence codes are gathered in this order: values of keys with the datecs.ecr.code. prefix,
    // then a non-blank ecrLicenceCode, then the fixed code. Repeated loads append them again.
    for (Enumeration ke = p.propertyNames(); ke.hasMoreElements();) {
      String v = (String) ke.nextElement();
      if (v.startsWith("datecs.ecr.code.")) {
        String licence = p.getProperty(v);
        licenceCodes.add(licence);
      }
    }
    String licenceCode = p.getProperty("ecrLicenceCode");
    if (StringUtils.isNotBlank(licenceCode)) {
      licenceCodes.add(licenceCode);
    }
    licenceCodes.add("917b203efec1c523103f234b21b83e53bc3bed1");

    this.rts = Boolean.parseBoolean(p.getProperty("rts", "false"));
    this.shortTake = Boolean.parseBoolean(p.getProperty("shortTake", "false"));

    String flowStr = p.getProperty("flowControl");

    if (StringUtils.isNotBlank(flowStr)) {
      this.flowControl = Integer.parseInt(flowStr);
    }

    // The key comes from ConfigKey.SERIAL_TYPE and the default is PureJava; a name matching no
    // SerialLibType constant throws IllegalArgumentException.
    SerialLibType serialType = SerialLibType.valueOf(p.getProperty(ConfigKey.SERIAL_TYPE.toString(), SerialLibType.PureJava.toString()));

    this.forceDtr = serialType.isForceDtr();
    this.serialLibrary = serialType.getLibrary();
    this.processCrcErrors = Boolean.parseBoolean(p.getProperty("processCrcErrors", "false"));
    // The ECR type is set to this model whatever the properties say.
    this.ecrType = EcrType.Datecs_MP55_L_LD;
    // Commas become dots before parsing, so "0,1" reads as 0.1 and is then rounded to two
    // decimals.
    this.correctionMaxValue = MathUtils.round(Double.parseDouble(
            p.getProperty(ConfigKey.correctionMaxValue.toString(), "0.05").trim().replace(",", ".")), 2);
  }

  @Override
  public final boolean startPrinting() {
    // Needs mp55 from createDriver; a worker built with startNow true was already started there.
    mp55.start();
    return true;
  }

  @Override
  public final synchronized void createDriver(boolean startNow) {
    AppLogger.info(this, "STARTING ECR DRIVER NewMP55");

    // Protocol and worker are replaced on each call. The previous MP55Worker is stopped first, and
    // its detection listener goes to the new one.
    MessageCallback callback = null;
    if (mp55 != null) {
      callback = mp55.callback;
      mp55.stopDriver();
    }
    // A new protocol is made on every call, and printReceipt reports prevalidation failures to
    // whichever protocol is current.
    protocol = new EcrProtocolImpl(this);
    EcrConfig config = new EcrConfig(port, speed);
    config.setLibrary(this.serialLibrary);
    config.setRts(rts);
    config.setFlowControl(this.flowControl);
    config.setForceDtr(this.forceDtr);
    config.setShortTake(this.shortTake);
    // The digit counts and nrLogicMode are inherited fields read at this moment, so later changes
    // reach the worker only through another createDriver call.
    mp55 = new MP55Worker(protocol, config, priceDigits, paymentDigits, loadDigits, nrLogicMode, this.processCrcErrors);
    mp55.callback = callback;
    if (startNow) {
      mp55.start();
    }
  }

  @Override
  public final void addReceiptWriter(ReceiptWriter rw) {
    this.listeners.add(rw);
  }

  @Override
  public final void printReceipt(final String bon, final String bonId, EcrType model, String serieFiscala, ReceiptPrinter2 printer, Map<Integer, Integer> paymentMap, Map<String, String> tvaMap, Map<Integer, Boolean> enabledTaxGroups) {
    // The clock is synced only while AppState has no lastDate; canPrintReceipt can then cancel the
    // whole call.
    if (AppState.getInstance().lastDate == null) {
      AppState.getInstance().syncClock(new Date());
    }
    if (!AppState.getInstance().canPrintReceipt()) {
      return;
    }
    final boolean correctBonEnabled = LicenseManager.getInstance().hasFeature(FeatureFlag.correctBonEnabled);
    final DoubleHolder sum1 = new DoubleHolder();
    final DoubleHolder sum2 = new DoubleHolder();
    // names[0] serves as the receipt name and names[1] as the extension passed to the printer.
    final String[] names = FileUtils2.splitFileName(bonId);
    final String ext;
    final String fileNameNoExt = names[0];
    ext = names[1];

    // Both flags stay false when parsing is skipped, so null-printer calls go straight to sending.
    boolean isIgnoreFile = false;
    boolean isError = false;

    // Parsing runs only with a model, a serie and a printer. X, Z and cash-move calls pass null
    // printer and skip it.
    if ((model != null) && (serieFiscala != null) && (printer != null)) {
      FiscalReceiptParser frp = new FiscalReceiptParser();
      final Vector messages = new Vector();
      // processReceipt returns, for each print attempt, a vector of maps keyed by MessageLevel;
      // messages is afterwards read as maps of the same shape.
      final Map messagesByLine = FiscalReceiptParser.processReceipt(bon,
              model, correctBonEnabled, messages, priceDigits, paymentDigits, this.nrLogicMode, paymentMap, model.getDiscountAlgorithm(), AppState.getInstance().rateMap,
              tvaMap, oldSyntax, enabledTaxGroups, sum1, sum2, this.correctionMaxValue);

      System.out.println(messagesByLine);

      // An IGNORE_FILE key in messagesByLine or messages drops the receipt entirely. A break inside a switch
      // leaves only the switch, so the outer loop stops at the next attempt.
      for (Integer printAttempt : (Set<Integer>) messagesByLine.keySet()) {
        if (isIgnoreFile) {
          break;
        }

        final Vector v1 = (Vector) messagesByLine.get(printAttempt);

        for (Iterator it = v1.iterator(); it.hasNext();) {
          Map e = (Map) it.next();

          for (MessageLevel errKey : (Set<MessageLevel>) e.keySet()) {
            switch (errKey) {
              case IGNORE_FILE:
                isIgnoreFile = true;
                break;
            }
          }
        }
      }

      // Receipt-wide messages are checked too, so an IGNORE_FILE here drops the receipt even when
      // no attempt has one.
      for (Iterator it = messages.iterator(); it.hasNext();) {
        Map e = (Map) it.next();

        for (MessageLevel errKey : (Set<MessageLevel>) e.keySet()) {
          switch (errKey) {
            case IGNORE_FILE:
              isIgnoreFile = true;
              break;
          }
        }
      }

      // Unless the receipt is ignored, the printer gets the full parse result, errors included.
      if (!isIgnoreFile) {
        printer.printReceipt(messagesByLine, bon, serieFiscala, fileNameNoExt, messages, ext);
      }

      // ERROR is searched the same way as IGNORE_FILE, but only after the printer call, so errors
      // never stop that call.
      for (Integer printAttempt : (Set<Integer>) messagesByLine.keySet()) {
        if (isError) {
          break;
        }

        final Vector v1 = (Vector) messagesByLine.get(printAttempt);

        for (Iterator it = v1.iterator(); it.hasNext();) {
          Map e = (Map) it.next();

          for (MessageLevel errKey : (Set<MessageLevel>) e.keySet()) {
            switch (errKey) {
              case ERROR:
                isError = true;
                break;
            }
          }
        }
      }

      for (Iterator it = messages.iterator(); it.hasNext();) {
        Map e = (Map) it.next();

        for (MessageLevel errKey : (Set<MessageLevel>) e.keySet()) {
          switch (errKey) {
            case ERROR:
              isError = true;
              break;
          }
        }
      }
    }

    if (isIgnoreFile) {
      return;
    }

    // ERROR keys block sending only when prevalidation is enabled; single mode then ends.
    if ((isError) && isPrevalidareEnabled()) {
      // The protocol is told about the job by its id with true as the second argument, and nothing
      // reaches mp55.
      protocol.onPrinted(new ReceiptJob(bonId, "bon"), true);
      return;
    }

    System.out.println("Received bonId \"" + fileNameNoExt + "\" items \"" + bon + "\" ecrType : " + model + " serieFiscala : " + serieFiscala);

    // Without a worker, the receipt is only logged above.
    if (mp55 != null)
    {
      String result = "";
      final Vector<String> lines = ReceiptFileReader.readLines(bon);
      for (final String item : lines) {
        String line = item;
        // A line is replaced only when its normalised form differs beyond letter case, so
        // normalised "ABC" for "abc" keeps "abc".
        final String normalized = FiscalReceiptParser.normalizeReceiptLine(line);
        if (!normalized.equalsIgnoreCase(line)) {
          line = normalized;
        }
        // Lines are rejoined with CR LF, including after the last one.
        result += line + "\r\n";
      }

      // paymentMap is null for X, Z and cash-move calls.
      mp55.sendReceipt(result, bonId, paymentMap);
    }
  }

  @Override
  public final void initDriver(boolean startNow) {
    super.initDriver(startNow);
    createDriver(startNow);
  }

  @Override
  public final void setDetectionListener(MessageCallback callback) {
    // createDriver copies this callback to each new worker it builds, so it survives a driver
    // rebuild.
    System.out.println("SET ECR Serial Number Read Interface : " + callback);
    // Requires createDriver to have built mp55.
    mp55.callback = callback;
  }

  @Override
  public final void printXReport() {
    // Runs only when AppState has an ECR type that supports the report; otherwise nothing happens.
    EcrType mp = AppState.getInstance().ecrType;
    if ((mp != null) && mp.isSupportsX()) {
      // The X command text goes in the bon position with null printer, so only the clock check,
      // gate and send apply.
      printReceipt("X,1,______,_,__;;;;;;;\n", "", mp, "", null, null, new Hashtable(), null);
    }
  }

  @Override
  public final void printZReport() {
    EcrType mp = AppState.getInstance().ecrType;
    if ((mp != null) && mp.isSupportsZ()) {
      printReceipt("Z,1,______,_,__;;;;;;;\n", "", mp, "", null, null, new Hashtable(), null);
    }
  }

  @Override
  public final void moveCash(double amount) {

    String buf = "";
    String custom = "1";
    if (amount > 0) {
      custom = "0";
      buf = "I,1,______,_,__;" + custom + ";" + ArgParser.formatAmount(Math.abs(amount)) + ";;;;\n";
    } else if (amount < 0) {
      custom = "1";
      buf = "I,1,______,_,__;" + custom + ";" + ArgParser.formatAmount(Math.abs(amount)) + ";;;;\n";
    } else {
      return;
    }

    final String bonId = ArgParser.timestampPrefix() + "_L_numerar";
    // Routed through printReceipt, so the clock sync and canPrintReceipt gate still apply.
    printReceipt(buf, bonId, AppState.getInstance().ecrType, "", null, null, new Hashtable(), null);

    AppLogger.debug(this, "Content bon fiscal : " + buf);

  }

  /**
   * Reads the notification flag of the given handler; a null handler throws NullPointerException.
   */
  public static boolean isErrorNotifications(NewMP55 handler) {
    return handler.errorNotifications;
  }

}
