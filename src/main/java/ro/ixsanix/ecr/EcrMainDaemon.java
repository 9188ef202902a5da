/*
 * Bootstraps the cash register driver: it archives old logs, loads conf/ecr.properties, fills in
 * defaults for its settings and writes them back, then parses the payment and VAT remapping tables
 * into the shared AppState. It chooses between single mode and resident native mode. Single mode
 * takes a command file from the arguments or the configuration and handles it once. Native mode
 * watches an input directory, and the directories it needs are created, with CommonUtils.exit
 * called when one cannot be made. The class named by className is built by reflection and wired
 * into AppState with the receipt printer, receipt writer and detection listener, and then the
 * driver is started. In single mode the main thread waits for a license type, processes the file,
 * and may block on a semaphore it shares with the receipt writer.
 */
package ro.ixsanix.ecr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import unnamed.AppLogger;
import unnamed.AppState;
import unnamed.AppWindow;
import unnamed.CommonUtils;
import unnamed.CashRegisterDetectListener;
import unnamed.ConfigKey;
import unnamed.Dialogs;
import unnamed.WarningNotifier;
import unnamed.EcrFactory;
import unnamed.EcrHandler;
import unnamed.EcrLogger;
import unnamed.EcrType;
import unnamed.FileUtils2;
import unnamed.FileWatcherThread;
import unnamed.FiscalLogFileFilter;
import unnamed.LicenseManager;
import unnamed.LicenseOperation;
import unnamed.MessageLevel2;
import unnamed.MessageKind;
import unnamed.FiscalReceiptParser;
import unnamed.PatternFileFilter;
import unnamed.PidCallback;
import unnamed.PidFileUtil;
import unnamed.PrevalidationType;
import unnamed.PriceType;
import unnamed.PropertyStore;
import unnamed.ReceiptPrinter2;
import unnamed.ReceiptWriter;
import unnamed.ResellerInfo;
import unnamed.SerialLibType;
import unnamed.StringUtils;
import unnamed.SyntaxType;
import unnamed.Verifier;

public class EcrMainDaemon implements Verifier {
    /**
     * Property data
     */
    public Properties properties;
    /**
     * Default path to ecr properties
     */
    public static final String configPath = "conf" + File.separator + "ecr.properties";
    /**
     * Loaded from reseller_key.json by the constructor and checksum-verified there.
     */
    protected ResellerInfo resellerKey;
    protected String version = "";
    protected boolean nativeMode;
    protected boolean singleMode;
    /**
     * Not assigned anywhere in this class.
     */
    protected WarningNotifier statusSink;

    /**
     * Internal class logger (indirect), just redirects messages to AppLogger
     * @param message The message to log
     * @param source The source attached by logger
     */
    protected void logMessage(String message, String source) {
        // Everything is logged at warning level, with the source placed before the message, for
        // example "Start : ready".
        AppLogger.logWarning(this, source + " : " + message);
    }

    /**
     * Internal class status logger, just redirects messages to AppLogger
     * @param message The message to log
     * @param source The source attached by logger
     */
    protected void logStatus(String message, String source) {
        // Same output format and level as logMessage, so status lines and messages can't be told
        // apart in the log.
        AppLogger.logWarning(this, source + " : " + message);
    }

    /**
     * Delivers log lines to the file logger
     * @param logs The log lines, without timestamps
     * @param title Prefix written before each line
     */
    public void logLines(Vector<String> logs, String title) {
        // Each element becomes its own log entry, prefixed with the same title; an empty vector
        // logs nothing.
        Iterator<String> iterator = logs.iterator();
        while (iterator.hasNext()) {
            AppLogger.logWarning(this, title + " : " + iterator.next());
        }
    }

    /**
     * Called reflectively from run with the arguments in exactly this order, so a subclass must
     * keep a matching first public constructor.
     */
    public EcrMainDaemon(Properties properties, String version, boolean singleMode, boolean nativeMode, PropertyStore propertyStore) {
        this.nativeMode = nativeMode;
        this.singleMode = singleMode;
        this.version = version;
        this.properties = properties;
        // The date format is taken from configuration, with a fallback pattern, and is passed
        // along to read the key file's dates.
        resellerKey = Dialogs.fromJsonFile("reseller_key.json", properties.getProperty(ConfigKey.resellerKeyDateFormat.name(),
                "MMM d, yyyy hh:mm:ss aaa"));
        // A missing key file and a failed checksum each lead to a log entry and a call to
        // CommonUtils.exit.
        if(resellerKey==null) {
            logMessage("Lipsa fisier reseller_key.json", "Programul se va inchide");
            CommonUtils.exit();
        }
        if(resellerKey.verifyChecksum()==false) {
            logMessage("Fisier reseller_key.json corupt !!", "Programul se va inchide");
            CommonUtils.exit();
        }
    }

    /**
     * Example: "port" becomes "ecr_port".
     */
    public static String withEcrPrefix(String data) {
        return "ecr_" + data;
    }

    /**
     * Logs a device event prefixed with its level
     * @param log The message to log
     * @param level Log level
     */
    public void logDeviceEvent(String log, MessageLevel2 level) {
        // The level name comes first, for example "ERROR : no paper".
        AppLogger.logInfo(this, level.name() + " : " + log);
    }

    /**
     * Empty hook; subclasses may override it.
     */
    public void onStart() {
    }

    /**
     * Core method for FW processing. Main daemon access point
     * @param args Console arguments
     * @param propertyStore Mode specific callbacks (GUI or headless)
     * @param className The main app class name
     */
    public static final void run(String[] args, PropertyStore propertyStore, String className) {
        FileUtils2.loadJar("lib/memshare_export.jar");
        // Shared monitor. It is handed to ReceiptWriter, and single mode waits on it after sending
        // a command file; a permit released before the wait is kept.
        Semaphore answerDone = new Semaphore(0);
        // FileUtils2 is initialised before archiveOldLogs, which uses FileUtils2.getAppDir to
        // locate the log files.
        FileUtils2.initialize();
        // Runs before AppLogger.init, so the previous run's logs are moved out of the way before
        // the new log file is opened.
        archiveOldLogs("logs");
        AppLogger.enabled = true;
        AppLogger.init("fiscalwire.log");
        // The GUI is interactive only when the property store is not headless.
        AppWindow.interactive = !propertyStore.isHeadless();
        boolean singleMode = false;
        boolean nativeMode = false;
        String cmdFile = null;
        String answerFile = null;
        // Any argument at all switches to single mode: args[0] is the command file and an optional
        // args[1] is the answer file.
        if (args.length > 0) {
            singleMode = true;
            cmdFile = args[0];
            if (args.length > 1) {
                answerFile = args[1];
            }
        }
        Properties props = new Properties();
        // A missing or unreadable config file leaves props empty, so every later lookup falls back
        // to its default.
        try (FileInputStream in = new FileInputStream(configPath)) {
            props.load(in);
        } catch (IOException e) {
            //ignored
        }
        String ecrType = props.getProperty(ConfigKey.ECR_TYPE.toString());
        propertyStore.checkEcrType(ecrType, props);
        // valueOf needs ecrType to match an EcrType constant name exactly, so checkEcrType is
        // called first with the raw value.
        EcrType deviceType = EcrType.valueOf(ecrType);
        String ecrPort = null;
        // The speed default comes from the device type and is kept as a string, so a configured
        // value is not parsed here.
        int ecrSpeedDefault = deviceType.getPreferredSpeed();
        String ecrSpeedStr = props.getProperty(ConfigKey.ecrSpeed.toString(), ""+ecrSpeedDefault);
        String nativeLibName = null;
        String osName = System.getProperty("os.name").toLowerCase();
        System.out.println("osname : "+osName);
        // A configured serial type wins; otherwise Windows uses the device's preferred library and
        // other systems use PureJava.
        if ((nativeLibName = props.getProperty(ConfigKey.SERIAL_TYPE.toString())) == null) {
            if (osName.contains("windows")) {
                nativeLibName = deviceType.getPreferedSerialLibraryTypeWindows().toString();
            } else {
                nativeLibName = SerialLibType.PureJava.toString();
            }
        }
        // The default port depends on the operating system name, matched by substring on the
        // lower-cased os.name.
        if (osName.contains("windows")) {
            ecrPort = props.getProperty(ConfigKey.ecrPort.toString(), "COM1");
        } else if (osName.contains("linux")) {
            ecrPort = props.getProperty(ConfigKey.ecrPort.toString(), "/dev/ttyS0");
        } else if (osName.contains("mac")) {
            ecrPort = props.getProperty(ConfigKey.ecrPort.toString(), "/dev/tt\u200c\u200by.usbserial-xxxx");
        }
        String nativeDir = props.getProperty(ConfigKey.NATIVE_DIR.toString(), FileUtils2.getAppDir().getAbsolutePath() + File.separator + "bonuri");
        String nativeCharset = props.getProperty(ConfigKey.NATIVE_CHARSET.toString(), "");
        String nativeExtensions = props.getProperty(ConfigKey.NATIVE_EXTENSIONS.toString(), ".inp,.bon");
        String pass = null;
        // When no hashed password is configured, a SHA-1 hash of a built-in default is stored in
        // props instead.
        if ((pass = props.getProperty(ConfigKey.hashedPassword.toString())) == null) {
            pass = LicenseManager.sha1("vendor");
            props.put(ConfigKey.hashedPassword.toString(), pass);
        }
        // The resolved values are written back into props, so later readers of props see the
        // defaults rather than missing keys.
        props.put(ConfigKey.ECR_TYPE.toString(), ecrType);
        props.put(ConfigKey.ecrPort.toString(), ecrPort);
        props.put(ConfigKey.ecrSpeed.toString(), ecrSpeedStr);
        props.put(ConfigKey.SERIAL_TYPE.toString(), nativeLibName);
        props.put(ConfigKey.NATIVE_DIR.toString(), nativeDir);
        props.put(ConfigKey.NATIVE_CHARSET.toString(), nativeCharset);
        props.put(ConfigKey.NATIVE_EXTENSIONS.toString(), nativeExtensions);
        // The department limit always comes from the device type, and any configured value is
        // overwritten.
        props.put(ConfigKey.ECR_MAX_DPT.toString(), "" + deviceType.getMaxDepartments());
        // An unknown PRICE_TYPE name makes valueOf throw; the three forced-digit counts are
        // derived from the chosen price type.
        PriceType pt = PriceType.valueOf(props.getProperty(ConfigKey.PRICE_TYPE.toString(), PriceType.PRICE_DENOMINATED.name()));
        props.put("priceForcedDigits", "" + pt.getPriceForcedDigits());
        props.put("paymentForcedDigits", "" + pt.getPaymentForcedDigits());
        props.put("incarcaForcedDigits", "" + pt.getIncarcaForcedDigits());
        props.put(ConfigKey.PRICE_TYPE.toString(), pt.name());
        String defaultCmdFile = props.getProperty(ConfigKey.SINGLEMODE_CMDFILE.toString(), "");
        props.put(ConfigKey.SINGLEMODE_CMDFILE.toString(), defaultCmdFile);
        String defaultAnswerFile = props.getProperty(ConfigKey.SINGLEMODE_ANSWERFILE.toString(), "");
        props.put(ConfigKey.SINGLEMODE_ANSWERFILE.toString(), defaultAnswerFile);
        String answerDirResident = props.getProperty(ConfigKey.RESIDENTMODE_ANSWERDIR.toString(), FileUtils2.getAppDir().getAbsolutePath() + File.separator + "raspuns");
        props.put(ConfigKey.RESIDENTMODE_ANSWERDIR.toString(), answerDirResident);
        // This template keeps its placeholders here; the date and time formats read below are
        // handed over with it to the printer and the writer.
        String answerFileNameResident = props.getProperty(ConfigKey.RESIDENTMODE_ANSWERFILE.toString(), "%%file%%__%%date%%__%%time%%.txt");
        props.put(ConfigKey.RESIDENTMODE_ANSWERFILE.toString(), answerFileNameResident);
        String nativeDirMove = props.getProperty(ConfigKey.NATIVE_DIR_MOVE.toString(), FileUtils2.getAppDir().getAbsolutePath() + File.separator + "executate");
        props.put(ConfigKey.NATIVE_DIR_MOVE.toString(), nativeDirMove);
        String answerFileTimeFormat = props.getProperty(ConfigKey.ANSWERFILE_TIMEFORMAT.toString(), "HH-mm-ss");
        props.put(ConfigKey.ANSWERFILE_TIMEFORMAT.toString(), answerFileTimeFormat);
        String answerFileDateFormat = props.getProperty(ConfigKey.ANSWERFILE_DATEFORMAT.toString(), "yyyy-MM-dd");
        props.put(ConfigKey.ANSWERFILE_DATEFORMAT.toString(), answerFileDateFormat);
        String nrLogic = props.getProperty(ConfigKey.nrLogic.toString(), "1");
        props.put(ConfigKey.nrLogic.toString(), nrLogic);
        String paymentRemapping = props.getProperty(ConfigKey.paymentRemapping.toString(), "").trim();
        props.put(ConfigKey.paymentRemapping.toString(), paymentRemapping);
        // The value must parse as a long, or parseLong throws; smaller values are raised to 500,
        // so "200" becomes 500.
        long fileAddTimeMillis = Long.parseLong(props.getProperty(ConfigKey.fileAgeMillis.toString(), "500").trim());
        if (fileAddTimeMillis < 500) {
            fileAddTimeMillis = 500;
        }
        props.put(ConfigKey.fileAgeMillis.toString(), String.valueOf(fileAddTimeMillis));
        String startMinimised = props.getProperty(ConfigKey.startMinimized.toString(), "false").trim();
        props.put(ConfigKey.startMinimized.toString(), startMinimised);
        String newStyleReduceMode = props.getProperty(ConfigKey.reducereNewStyle.toString(), "true").trim();
        props.put(ConfigKey.reducereNewStyle.toString(), newStyleReduceMode);
        String newStyleReduceModeAuto = props.getProperty(ConfigKey.licensePeriodPaidDays.toString(), "1825");
        props.put(ConfigKey.licensePeriodPaidDays.toString(), newStyleReduceModeAuto);
        String xmlExternalFolderRoot = props.getProperty(ConfigKey.reportXmlExternalFolderRoot.toString(), "").trim();
        props.put(ConfigKey.reportXmlExternalFolderRoot.toString(), xmlExternalFolderRoot);
        String xmlExternalFolderRootPeriodic = props.getProperty(ConfigKey.reportPeriodicExternalFolderRoot.toString(), "").trim();
        props.put(ConfigKey.reportPeriodicExternalFolderRoot.toString(), xmlExternalFolderRootPeriodic);
        String orderMode = props.getProperty(ConfigKey.answerInTheSameFile.toString(), "false").trim();
        // When answers go into the same file, no move directory is set up further down.
        boolean answerInSameFile = Boolean.parseBoolean(orderMode);
        props.put(ConfigKey.answerInTheSameFile.toString(), orderMode);
        String tvaRemapping = props.getProperty(ConfigKey.tvaRemapping.toString(), "").trim();
        props.put(ConfigKey.tvaRemapping.toString(), tvaRemapping);
        String syntaxType = props.getProperty(ConfigKey.syntaxType.toString(), SyntaxType.COMPABILITY_OLD_ECR.name()).trim();
        props.put(ConfigKey.syntaxType.toString(), syntaxType);
        String prevalType = props.getProperty(ConfigKey.PREVALIDARE_TYPE.toString(), PrevalidationType.CORECTEAZA_BONURI_DACA_SE_POATE.name()).trim();
        props.put(ConfigKey.PREVALIDARE_TYPE.toString(), prevalType);
        props.put(ConfigKey.headless.name(),""+propertyStore.isHeadless());
        String directLicUrl = props.getProperty(ConfigKey.directDownloadLicenseURI.toString(), "http://arhiva.vendor.example/fiscalwire/licenses/license_{0}_{1}.json").trim();
        // For this and the following keys, a value that is blank after trimming is not written
        // back, so whatever was loaded stays as it was.
        if (StringUtils.isNotEmpty(directLicUrl)) {
            props.put(ConfigKey.directDownloadLicenseURI.toString(), directLicUrl);
        }
        String setPassword = props.getProperty(ConfigKey.settingsPasswordlSRequired.toString(), "").trim();
        if (StringUtils.isNotEmpty(setPassword)) {
            props.put(ConfigKey.settingsPasswordlSRequired.toString(), setPassword);
        }
        String zeroReport = props.getProperty(ConfigKey.zReportAutomatic.toString(), "true").trim();
        if (StringUtils.isNotEmpty(zeroReport)) {
            props.put(ConfigKey.zReportAutomatic.toString(), zeroReport);
        }
        String receiptAtCui = props.getProperty(ConfigKey.copieAtCui.toString(), "false").trim();
        if (StringUtils.isNotEmpty(receiptAtCui)) {
            props.put(ConfigKey.copieAtCui.toString(), receiptAtCui);
        }
        String speedRemapping = props.getProperty(ConfigKey.speedRemapping.toString(), "9=6").trim();
        if (StringUtils.isNotEmpty(speedRemapping)) {
            props.put(ConfigKey.speedRemapping.toString(), speedRemapping);
        }
        // A decimal comma is accepted: "0,05" becomes "0.05", and it is stored only if
        // StringUtils.isNumeric accepts it.
        String corrMax = props.getProperty(ConfigKey.correctionMaxValue.toString(), "0.05").trim().replace(",", ".");
        if (StringUtils.isNumeric(corrMax)) {
            props.put(ConfigKey.correctionMaxValue.toString(), corrMax);
        }
        String timeDiffAllowedDrift = props.getProperty(ConfigKey.timeDiffAllowedDrift.toString(), "300000").trim(); //5 minutes
        if (StringUtils.isNumeric(timeDiffAllowedDrift)) {
            props.put(ConfigKey.timeDiffAllowedDrift.toString(), timeDiffAllowedDrift);
        }
        String easyAnafUrl = props.getProperty(ConfigKey.easyAnafUploadUrl.toString(), "http://www.vendor.example/fiscalwireserver/UploadServlet").trim();
        if (StringUtils.isNotEmpty(easyAnafUrl)) {
            props.put(ConfigKey.easyAnafUploadUrl.toString(), easyAnafUrl);
        }
        String mandatePasswordForX = props.getProperty(ConfigKey.passwordForXReport.toString(), "false").trim();
        if (StringUtils.isNotEmpty(mandatePasswordForX)) {
            props.put(ConfigKey.passwordForXReport.toString(), mandatePasswordForX);
        }
        String mandatePasswordForZ = props.getProperty(ConfigKey.passwordForZReport.toString(), "false").trim();
        if (StringUtils.isNotEmpty(mandatePasswordForZ)) {
            props.put(ConfigKey.passwordForZReport.toString(), mandatePasswordForZ);
        }
        String driverClass = deviceType.getDriverClass();
        // The cache entry for this driver class is filled before AppState.createInstance receives
        // the same class name.
        EcrFactory.devicePropertiesCache.put(driverClass, props);
        AppState appState = AppState.createInstance(new String[]{"-ecrType", driverClass});
        Boolean.parseBoolean(newStyleReduceMode);
        Hashtable<Integer, Integer> hash = new Hashtable<Integer, Integer>();
        Vector<String> epay;
        Vector<String> epSem;
        // entries look like "from=to", separated by commas
        if (StringUtils.isNotEmpty(paymentRemapping)) {
            // Example: "1=3, 2=4" yields {1→3, 2→4}. Entries without '=' or with a non-integer
            // side are skipped, and for a repeated key the later entry wins.
            epay = CommonUtils.split(paymentRemapping, ',');
            Iterator<String> itr = epay.iterator();
            while (itr.hasNext()) {
                if ((epSem = CommonUtils.split(itr.next().trim(), '=')).size() > 1) {
                    String p1 = epSem.get(0).trim();
                    String p2 = epSem.get(1).trim();
                    if (StringUtils.isInteger(p1) && StringUtils.isInteger(p2)) {
                        int i1 = Integer.parseInt(p1);
                        int i2 = Integer.parseInt(p2);
                        hash.put(i1, i2);
                    }
                }
            }
        }
        // The parsed payment remapping is stored in appState.paymentRemapping.
        appState.paymentRemapping = hash;
        Hashtable<String, String> subFixes = new Hashtable<String, String>();
        // Same "from=to" format as the payment remapping, but keys and values stay strings and
        // only empty sides are rejected.
        if (StringUtils.isNotEmpty(tvaRemapping)) {
            epay = CommonUtils.split(tvaRemapping, ',');
            Iterator<String> itr = epay.iterator();
            while (itr.hasNext()) {
                if ((epSem = CommonUtils.split(itr.next().trim(), '=')).size() > 1) {
                    String p1 = epSem.get(0).trim();
                    String p2 = epSem.get(1).trim();
                    if (StringUtils.isNotEmpty(p1) && StringUtils.isNotEmpty(p2)) {
                        subFixes.put(p1, p2);
                    }
                }
            }
        }
        appState.tvaRemapping = subFixes;
        File filesDir = null;
        // Only with no command-line arguments does a non-empty NATIVE_DIR turn on native mode; the
        // directory is created first and must end up a directory.
        if (!singleMode) {
            if (StringUtils.isNotEmpty(nativeDir)) {
                filesDir = new File(nativeDir);
                filesDir.mkdirs();
                if(!filesDir.exists() || !filesDir.isDirectory()) {
                    propertyStore.showMessage("Directorul " + filesDir + " Nu exista sau este fisier. Programul se va inchide . Corectati si reporniti !!",
                            MessageKind.ERROR);
                    CommonUtils.exit();
                }
                nativeMode = true;
            } else {
                nativeMode = false;
            }
        }
        File nativeMoveDir = null;
        File resOrderDir = null;
        if (nativeMode) {
            // The move directory is needed only when answers are written to separate files; the
            // answer directory is always prepared in native mode.
            if (StringUtils.isNotEmpty(nativeDirMove) && answerInSameFile == false) {
                nativeMoveDir = new File(nativeDirMove);
                nativeMoveDir.mkdirs();
                if(!nativeMoveDir.exists() || !nativeMoveDir.isDirectory()) {
                    propertyStore.showMessage("Directorul " + nativeDirMove + " Nu exista sau este fisier. Programul se va inchide . Corectati si reporniti !!",
                            MessageKind.ERROR);
                    CommonUtils.exit();
                }
            }
            if (StringUtils.isNotEmpty(answerDirResident)) {
                resOrderDir = new File(answerDirResident);
                resOrderDir.mkdirs();
                if(!resOrderDir.exists() || !resOrderDir.isDirectory()) {
                    propertyStore.showMessage("Directorul " + answerDirResident + " Nu exista sau este fisier. Programul se va inchide . Corectati si reporniti !!",
                            MessageKind.ERROR);
                    CommonUtils.exit();
                }
            }
        }
        // Without arguments, a configured default command file still selects single mode; with
        // neither that nor native mode, only a warning is shown and startup continues.
        if (!(args.length > 0)) {
            if (StringUtils.isNotEmpty(defaultCmdFile)) {
                singleMode = true;
                cmdFile = defaultCmdFile;
            } else {
                if (!nativeMode) {
                    propertyStore.showMessage("Configurare eronata : Fisier de comanda implicit SAU Mod rezident neconfigurat !! . Corectati ! ",
                            MessageKind.WARNING);
                }
            }
        }
        // The answer file is chosen in this order: second argument, configured default, then the
        // command file that the name matches.
        File realFile = null;
        if (singleMode) {
            Vector<String> fileNames = new Vector<String>();
            realFile = new File(cmdFile);
            File parent = realFile.getParentFile();
            if (parent == null) {
                parent = FileUtils2.getAppDir();
            }
            // The file name becomes a case-insensitive regex in which only '.' and '*' are
            // translated, so "cmd*.txt" matches "CMD01.TXT".
            Pattern filter = Pattern.compile(realFile.getName().replace(".", "\\.").replace("*", ".*"), Pattern.CASE_INSENSITIVE);
            parent.listFiles(new PatternFileFilter(filter, fileNames));
            // The first collected name is used; if nothing matches, the path ends in the separator
            // and names the directory, so the isFile check below fails.
            String path2 = parent.getAbsolutePath() + File.separator + (fileNames.size() > 0 ? fileNames.get(0) : "");
            realFile = new File(path2);
            if (!StringUtils.isNotEmpty(answerFile)) {
                if (StringUtils.isNotEmpty(defaultAnswerFile)) {
                    answerFile = defaultAnswerFile;
                } else {
                    answerFile = realFile.getPath();
                }
            }
        }
        if (singleMode) {
            // Single mode takes precedence even when native directories were prepared above, so no
            // file watcher is started.
            nativeMode = false;
        }
        final PidCallback pidCallback = new PidCallback(nativeMode, singleMode, cmdFile, nativeDir, propertyStore);
        try {
            // The pid file is handled with the mode and the command file; an IOException is logged
            // and ends the program.
            PidFileUtil.managePidFile("fiscalwire", pidCallback);
        } catch (IOException e1) {
            e1.printStackTrace();
            AppLogger.logError(EcrMainGuiImpl.class.getName(), e1);
            CommonUtils.exit();
        }
        // The build number is read from a classpath resource; without it the program alerts and
        // exits, and a missing key gives version "0".
        Properties build_Properties = CommonUtils.loadProperties("/build_ecr.number", EcrMainGuiImpl.class);
        if (build_Properties == null) {
            propertyStore.showAlert("Fisierul build_ecr.number inexistent !", MessageKind.ERROR);
            CommonUtils.exit();
        }
        String version = build_Properties.getProperty("build.number", "0");
        AppLogger.logInfo(EcrMainGuiImpl.class, "App version : " + version);
        EcrMainDaemon daemon = null;
        try {
            // The first public constructor of className is used, and the boxed booleans are
            // unboxed by reflection; any of the caught failures is logged and leads to exit.
            daemon = (EcrMainDaemon) Class.forName(className).getConstructors()[0].newInstance(new Object[]{props, version, singleMode, nativeMode, propertyStore});
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            AppLogger.logError(EcrMainDaemon.class.getName(), e);
            CommonUtils.exit();
        }
        appState.listener = new EcrLogger(daemon, propertyStore, props);
        appState.ecrType = deviceType;
        SimpleDateFormat sdf = new SimpleDateFormat(answerFileTimeFormat);
        SimpleDateFormat sdf2 = new SimpleDateFormat(answerFileDateFormat);
        appState.properties = props;
        // The receipt printer gets the full answer-file settings together with the two date
        // formats built just above.
        appState.fileConfig = new ReceiptPrinter2(nativeMode, props,
                nativeDir, resOrderDir, answerFileNameResident, sdf2, sdf, singleMode,
                answerFile, daemon, prevalType, propertyStore);
        final EcrHandler driver = appState.driver;
        driver.setDetectionListener(new CashRegisterDetectListener(daemon, appState));
        driver.addReceiptWriter(new ReceiptWriter(
                sdf2, sdf, nativeMode, resOrderDir,
                singleMode, answerFileNameResident,
                answerFile, answerDone));
        if (appState.driver != null) {
            appState.driver.startPrinting();
        }
        if (nativeMode) {
            // The watcher uses the minimum file age computed above (at least 500 ms) and moves
            // handled files to nativeMoveDir, which is null when answers go to the same file.
            Thread fileReaderThread = new FileWatcherThread(appState, nativeExtensions, filesDir, nativeCharset, fileAddTimeMillis, driver, nativeMoveDir);
            fileReaderThread.setName("Native reader thread");
            fileReaderThread.start();
        }
        if (singleMode) {
            // The license check polls every 100 ms for up to 20000 ms, about 200 rounds; an
            // interrupt is ignored and polling continues.
            if (realFile.exists() && realFile.isFile()) {
                long startTime = System.currentTimeMillis();
                long timeOut = 20000;
                // wait until the license type is known, at most timeOut milliseconds
                while (LicenseManager.getInstance().licenseType == null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    if (System.currentTimeMillis() > startTime + timeOut) {
                        break;
                    }
                }
                // No license type within the timeout means the register could not be reached, so
                // the user is told the receipt is kept and the program exits.
                if (LicenseManager.getInstance().licenseType == null) {
                    propertyStore.showAlert("Conexiunea la casa nu s-a putut efectua. Remediaza cauza si apoi restart FiscalWire ! ", MessageKind.WARNING);
                    propertyStore.showAlert("NU DATI RETIPARIRE din programul de vanzare !! Bonul a fost salvat in FiscalWire si va fi tiparit automat la remediere ! ", MessageKind.WARNING);
                    CommonUtils.exit();
                    return;
                }
                // This is checked before processing. An answer file is handled and the program
                // exits at once. A command file waits on answerDone until the result arrives.
                boolean isRec = FiscalReceiptParser.isValidReceipt(realFile.getAbsolutePath());
                appState.processFile(driver, realFile, nativeCharset, null, false);
                if (!isRec) {
                    try {
                        // The semaphore starts with zero permits, so this blocks until the writer
                        // releases one; an interrupt ends the wait and the program exits anyway.
                        answerDone.acquire();
                    } catch (InterruptedException e) {
                    }
                } else {
                    AppLogger.logNotice(daemon, "Am primit un fisier raspuns ca parametru de intrare. Exiting !");
                }
                CommonUtils.exit();
                return;
            }
            // Reached when no file matched the command-file name; run then returns without calling
            // CommonUtils.exit.
            propertyStore.showAlert("Configurare eronata : Fisier de comanda implicit lipsa !! . Remediaza si apoi restart driver ! ", MessageKind.WARNING);
        }
    }

    /**
     * In headless mode a license cannot be requested; the need for one is reported instead.
     * @param licType The license type
     * @param option The device serial number
     * @param cui The fiscal code
     * @return always false
     */
    @Override
    public boolean verify(LicenseOperation licType, String option, String cui) {
        // The request is only logged, with the license type, device serial and fiscal code, and it
        // is never granted here.
        logStatus("Este necesara licenta de tip " + licType.name() + " pentru serie aparat "+option+" si CUI "+cui+". In mod Headless nu se poate face cererea de licenta, incercati in modul Desktop", MessageKind.WARNING);
        return false;
    }

    /**
     * Moves the log files in the application directory that FiscalLogFileFilter accepts into
     * logsDir/<timestamp>, with a timestamp in yyyy_MM_dd_HH_mm_ss_SSS form. It returns true only
     * if the folder exists as a directory and every file moved.
     */
    private static boolean archiveOldLogs(String logsDir) {
        File parentDir = FileUtils2.getAppDir();
        File[] oldLogs = parentDir.listFiles(new FiscalLogFileFilter());
        boolean result = true;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
        String archiveDir = logsDir + File.separator + sdf.format(new Date());
        File archFile = new File(archiveDir);
        // The millisecond timestamp gives each start its own archive folder.
        archFile.mkdirs();
        if (!archFile.exists()) {
            System.err.println("Directory " + archiveDir + " could not be created !!!!! ");
            result = false;
        } else {
            if (archFile.isDirectory()) {
                for (File file : oldLogs) {
                    String targetLocation = archiveDir + File.separator + file.getName();
                    boolean moved = false;
                    try {
                        // renameTo reports failure by returning false, so the "MOVED" line is
                        // printed even when the move failed; the check below catches the failure.
                        moved = file.renameTo(new File(targetLocation));
                        System.out.println("Log file " + file.getAbsolutePath() + " MOVED to " + targetLocation);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!moved) {
                        result = false;
                        System.err.println("Log file " + file.getAbsolutePath() + " could not be moved to " + targetLocation);
                    }
                }
            } else {
                System.err.println("Directory " + archiveDir + " is not a directory !!!!! ");
                result = false;
            }
        }
        return result;
    }
}
