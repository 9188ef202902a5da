/*
 * Base for cash-register drivers. loadProperties reads the configuration into fields,
 * startPrinting starts a ReceiptPrinterThread built from those fields, and printReceipt queues
 * receipt text on that thread. So loadProperties must run before startPrinting, which needs the
 * directory, file names and reply settings, and startPrinting must run before printReceipt, which
 * uses ecrThread. isPrevalidareEnabled reads both the license state and the properties kept by
 * loadProperties. The other operations have empty bodies here, so they do nothing unless a
 * subclass overrides them.
 */
package unnamed;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public abstract class EcrHandler {
    /**
     * Holds the Properties last passed to loadProperties; isPrevalidareEnabled reads it later, so
     * it is null until loadProperties has run.
     */
    private Properties properties;
    public ReceiptPrinterThread ecrThread;
    public int decimalPlaces;
    private String exeFile;
    private String itemsFile;
    private String errFile;
    private String logFile;

    public String directory;
    private String systemPrefix;
    private String expectedReply;
    private String fileNameTemplate;
    private String nonfiscalLocation;
    private boolean bonNumbering;
    public EcrConfig ecrDevice;
    public Hashtable<String, String> paymentTypes;
    public int priceDigits;
    public int paymentDigits;
    public int loadDigits;
    public int nrLogicMode;
    public EcrType ecrType = null;
    public boolean oldSyntax;

    /**
     * Prevalidation is on only when the license has prevalidareBonEnabled and the configured type
     * is blank, missing, or any constant other than FARA_PREVALIDARE.
     */
    public final boolean isPrevalidareEnabled() {
	LicenseManager licenseManager = LicenseManager.getInstance();
	if (!licenseManager
		.hasFeature(FeatureFlag.prevalidareBonEnabled)) {
	    return false;
	}

	String prevalidare = properties
		.getProperty(ConfigKey.PREVALIDARE_TYPE.toString());
	if (StringUtils.isNotBlank(prevalidare)) {
	    // valueOf throws IllegalArgumentException for a name that is not a constant, so an unknown
	    // configured value propagates out of this method.
	    PrevalidationType prevalidationMode = PrevalidationType.valueOf(prevalidare);
	    if (prevalidationMode != null && prevalidationMode == PrevalidationType.FARA_PREVALIDARE) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Missing keys fall back to defaults: 2 decimal places, forced digits 0 for price, payment and
     * load, and nrLogic 1. A non-numeric value makes Integer.parseInt throw NumberFormatException,
     * and the fields read before that point stay set.
     */
    public void loadProperties(final Properties props) {
	properties = props;
	final boolean overridePayCodes = Boolean.parseBoolean(props
		.getProperty("overridePaymentCodes", "false"));
	exeFile = props.getProperty("ecrExeFile");
	itemsFile = props.getProperty("ecrItemsFile");
	errFile = props.getProperty("ecrErrFile");
	logFile = props.getProperty("ecrLogFile");
	directory = props.getProperty("ecrDirectory");
	systemPrefix = props.getProperty("ecrSystemPrefix");

	decimalPlaces = Integer.parseInt(props
		.getProperty("ecrDecimalPlaces", "2"));

	final int fd = Integer.parseInt(props
		.getProperty("ecrMinGrp", "1"));
	final int tf = Integer.parseInt(props
		.getProperty("ecrMaxGrp", "1"));
	bonNumbering = Boolean.parseBoolean(props
		.getProperty("bonNumbering", "false"));
	expectedReply = props.getProperty("expectedReply");
	final int webServerPort = Integer.parseInt(props.getProperty(
		"webServerPort", "8080"));
	fileNameTemplate = props.getProperty("fileNameTemplate");
	nonfiscalLocation = props.getProperty("nonfiscalReceiptLocation");

	// Builds a new table on each load from the comma-separated paymentTypes list, which defaults
	// to Cash. With paymentTypes=Cash,Card, the key CASH gets the value of paymentType_Cash and
	// CARD gets the value of paymentType_Card. The default in getProperty keeps put from receiving
	// null, which Hashtable rejects.
	paymentTypes = new Hashtable<String, String>();
	final Vector vec = CommonUtils.split(props.getProperty(
		"paymentTypes", "Cash"), ',');
	for (int i = 0; i < vec.size(); i++) {
	    final String paymentName = (String) vec.elementAt(i);
	    // daca prop paymentType_NUME nu exista se va returna
	    final String paymentCode = props.getProperty("paymentType"
		    + "_" + paymentName, "");
	    // implicit sirul vid
	    final String pc = paymentName.toUpperCase();
	    paymentTypes.put(pc, paymentCode);
	}
	priceDigits = Integer.parseInt(props.getProperty(
		"priceForcedDigits", "0"));
	paymentDigits = Integer.parseInt(props.getProperty(
		"paymentForcedDigits", "0"));
	loadDigits = Integer.parseInt(props.getProperty(
		"incarcaForcedDigits", "0"));
	nrLogicMode = Integer.parseInt(props.getProperty("nrLogic",
		"1"));

	// An unknown ECR type name is logged and ecrType keeps its previous value, which is null on
	// the first load.
	final String tipEcr = props.getProperty(ConfigKey.ECR_TYPE.toString());
	if (tipEcr != null) {
	    try {
		ecrType = EcrType.valueOf(tipEcr);
	    } catch (final IllegalArgumentException e) {
		AppLogger.log(this,e);
	    }
	}

	AppLogger.log(this, "table = " + paymentTypes);

	// Unlike the ECR type, an unknown syntaxType value is not caught, so valueOf throws. oldSyntax
	// is true only for COMPABILITY_OLD_ECR, which is also the value used when the key is missing.
	final String syntaxType = props.getProperty(ConfigKey.syntaxType.name(),
		SyntaxType.COMPABILITY_OLD_ECR.name());
	SyntaxType compIdx = SyntaxType.valueOf(syntaxType);
	oldSyntax = compIdx == SyntaxType.COMPABILITY_OLD_ECR;
    }

    /**
     * With no exeFile the thread gets an empty command string; otherwise systemPrefix and exeFile
     * are joined by a space. Each call creates and starts a new thread and replaces ecrThread. A
     * non-fiscal receipt watcher, given this handler, is created only when
     * nonfiscalReceiptLocation is set. The method always returns true.
     */
    public boolean startPrinting() {
	String execString = "";
	if (StringUtils.isNotBlank(exeFile)) {
	    execString = systemPrefix + " " + exeFile;
	}
	ecrThread = new ReceiptPrinterThread(directory, execString, itemsFile,
		logFile, errFile, bonNumbering, expectedReply,
		fileNameTemplate);
	ecrThread.setName("EcrPrintingThread");
	ecrThread.start();
	if (nonfiscalLocation != null) {
	    new NonFiscalReceiptWatcher(nonfiscalLocation, EcrHandler.this);
	}
	return true;
    }

    public void printNonFiscalFile(final String text) {
    }

    public void initDriver(final boolean startNow) {
    }

    public void printXReport() {
    }

    public void printZReport() {
    }

    public void exportXmlReport(final Map map) {
    }

    public void printPeriodicReport(final Map map) {
    }

    public void printJournal(final Map map) {
    }

    public void setDateTime(final Date date) {
    }

    public void moveCash(final double amount) {
    }

    /**
     * Only the receipt text is queued, and the other arguments are ignored. startPrinting must
     * have run, or ecrThread is null.
     */
    public void printReceipt(final String receiptText, final String fileName,
	    final EcrType model, final String fiscalNumber,
	    final ReceiptPrinter2 answerWriter, final Map<Integer, Integer> paymentRemapping,
	    final Map<String, String> tvaRemapping, final Map<Integer, Boolean> vatPositionEnabled) {
	ecrThread.enqueue(receiptText);
    }

    public void stopDriver() {
    }

    public void createDriver(final boolean startNow) {
    }

    public void addReceiptWriter(final ReceiptWriter writer) {
    }

    public void setDetectionListener(final MessageCallback listener) {
    }

    public void printReceiptCopy(final Map map) {
    }

    public void abort() {
    }
}
