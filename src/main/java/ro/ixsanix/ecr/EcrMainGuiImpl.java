/*
 * Builds and runs the Swing window of a cash-register driver on top of EcrMainDaemon. The window
 * has an optional tray icon, an operations tab (reports, cash in and out, fiscal code, event log)
 * and a settings tab whose fields are filled from the daemon's properties. The constructor selects
 * the saved model, port and file settings, wires each button to a listener object that receives
 * this instance, and as its last step starts the licensing thread. Listeners reach the widgets and
 * the shared report flows through the public static accessors and run or prompt helpers, which
 * take the instance as a parameter. Report prompts build a Hashtable with z_start/z_stop or
 * date_start/date_stop. The run helpers check model support first, then the license feature,
 * before calling AppState's driver.
 */
package ro.ixsanix.ecr;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import unnamed.ConfigKey;
import unnamed.EcrModelChangeListener;
import unnamed.ConnectionTypeListener;
import unnamed.ChooseCommandDirectoryListener;
import unnamed.CheckboxToggleListener;
import unnamed.ChooseMoveDirectoryListener;
import unnamed.ChooseAnswerDirectoryListener;
import unnamed.ChooseDefaultCommandFileListener;
import unnamed.ChooseDefaultAnswerFileListener;
import unnamed.SetFiscalCodeListener;
import unnamed.ClearFieldsCallable;
import unnamed.MainGuiDelegateListener;
import unnamed.LoadCashListener;
import unnamed.CallableActionListener;
import unnamed.XReportListener;
import unnamed.ZReportListener;
import unnamed.ReceiptCopyListener;
import unnamed.JournalReportListener;
import unnamed.PeriodicReportListener2;
import unnamed.SummaryReportListener;
import unnamed.XmlExportZRangeListener;
import unnamed.XmlExportDateRangeListener;
import unnamed.ShowMainWindowListener;
import unnamed.QuitListener;
import unnamed.OpenManualListener;
import unnamed.ConfigDateListener;
import unnamed.UpdateLauncherListener;
import unnamed.MonthlyExportListener;
import unnamed.XmlFileNameListener;
import unnamed.MinimizeWindowListener;
import unnamed.BasicFiscalInfo;
import unnamed.PrimaryStringConverter;
import unnamed.TrayToggleListener;
import unnamed.SaveSettingsListener;
import unnamed.ChangePasswordListener;
import unnamed.ActivateLicenseListener;
import unnamed.SyntaxType;
import unnamed.EcrType;
import unnamed.SerialLibType;
import unnamed.PrevalidationType;
import unnamed.PriceType;
import unnamed.MessageKind;
import unnamed.DateUtils;
import unnamed.DateFormats;
import unnamed.AppWindow;
import unnamed.LicenseManager;
import unnamed.LicenseRequests;
import unnamed.LicenseOperation;
import unnamed.LicenseState;
import unnamed.LicenseData;
import unnamed.AttributeValue;
import unnamed.WarningNotifier;
import unnamed.GuiHolder;
import unnamed.FieldParts;
import unnamed.MessageDispatcher;
import unnamed.FeatureFlag;
import unnamed.MessageLevel2;
import unnamed.LicenseWorker;
import unnamed.FileUtils2;
import unnamed.AppLogger;
import unnamed.CommonUtils;
import unnamed.StringUtils;
import unnamed.Dialogs;
import unnamed.PropertyStore;
import unnamed.AppState;

/**
 * Overrides the daemon's message hooks with dialogs and the log pane. Every widget is created in
 * the field initialisers or the constructor, so the static accessors return the live components
 * shown on screen.
 */
public class EcrMainGuiImpl extends EcrMainDaemon{
    /**
     * Owner for info, error and yes/no dialogs. The constructor sets it to mainFrame, so dialogs
     * opened through either field share one owner.
     */
    private Component dialogParent;
    /**
     * The model, serial library, prevalidation, syntax and price combos list every constant of
     * their enum. The constructor then selects the saved value from the properties.
     */
    private JComboBox<EcrType> ecrModelCombo = new JComboBox<EcrType>(EcrType.values());
    private JComboBox<SerialLibType> serialLibCombo = new JComboBox<SerialLibType>(SerialLibType.values());
    private JComboBox<PrevalidationType> prevalidationCombo = new JComboBox<PrevalidationType>(PrevalidationType.values());
    private JComboBox<SyntaxType> syntaxCombo = new JComboBox<SyntaxType>(SyntaxType.values());
    private JComboBox<PriceType> priceTypeCombo = new JComboBox<PriceType>(PriceType.values());
    /**
     * Filled in the constructor from AppState.getPortOptions(). Its selected string picks the LAN
     * or serial branch of getPortConnectionString, which compares it against "LAN / retea".
     */
    private JComboBox<String> portCombo;

    private final JTextField paymentRemapField;
    private final JTextField tvaRemapField;
    private final JTextField serialPortField = new JTextField(12);
    private final JTextField serialSpeedField = new JTextField(6);
    private final JTextField lanIpField = new JTextField(12);
    private final JTextField lanPortField = new JTextField(6);
    private final JTextField nativeDirField = new JTextField(30);
    private final JTextField moveDirField = new JTextField(30);
    private final JTextField charsetField = new JTextField(10);
    private final JTextField logicNumberField = new JTextField(3);
    private final JTextField extensionsField = new JTextField(10);
    private final JTextField answerDirField = new JTextField(30);
    private final JTextField answerFileNameField = new JTextField(30);
    private final JTextField dateFormatField = new JTextField(10);
    private final JTextField timeFormatField = new JTextField(10);
    private final JTextField cmdFileField = new JTextField(30);
    private final JTextField answerFileField = new JTextField(30);
    /**
     * When checked, answers go into the command file itself. Its state is passed to
     * setResidentFieldsEnabled, which then disables the separate move and answer-directory
     * settings.
     */
    private final JCheckBox answerInSameFileBox = new JCheckBox("Raspuns in fisierul de intrare",false);
    /**
     * Kept as fields, unlike most buttons, because setResidentFieldsEnabled changes their enabled
     * state after they are built.
     */
    private JButton moveDirButton;
    private JButton answerDirButton;

    public final JTextField eliberareProdusNumeField = new JTextField(20);
    public final JTextField eliberareProdusCodField = new JTextField(5);
    public final JTextField eliberareTvaCodField = new JTextField(3);
    public final JTextField comisionProdusNumeField = new JTextField(10);
    public final JTextField comisionProdusCodField = new JTextField(5);
    public final JTextField codDepartamentField = new JTextField(5);
    public final JTextField comisionTvaCodField = new JTextField(3);
    public final JTextField tvaCotaField = new JTextField(5);
    public final JTextField cardCodCasaField = new JTextField(3);
    public final JTextField cardNumeField = new JTextField(3);
    public final JTextField comisionProcentField = new JTextField(3);
    public final JTextField xmlRootField = new JTextField(30);
    public final JTextField periodicRootField = new JTextField(30);

    /**
     * Read-only HTML pane showing logText. logDeviceEvent replaces its whole content on each
     * event.
     */
    private JTextPane logPane =  new JTextPane();
    private JScrollPane logScroll;
    private JLabel licenseStatusLabel = new JLabel();
    private JLabel licenseInfoLabel = new JLabel();
    /**
     * HTML lines of every event logged since start or since the last clearLog, oldest first. Each
     * event appends to it and rewrites the pane from the full string.
     */
    private String logText = "";
    private JButton requestLicenseButton;
    private JButton saveRestartButton;

    /**
     * Both stay null when SystemTray.isSupported() is false. In that case the frame exits on close
     * instead of hiding.
     */
    private SystemTray systemTray;
    private TrayIcon trayIcon;

    private JFrame mainFrame;
    /**
     * Set from the ECR_TYPE property during construction and returned by getEcrType. The report
     * buttons are shown or hidden by AppState's ecrType, not by this field.
     */
    private EcrType ecrType;

    /**
     * Shows a daemon message as an info dialog over dialogParent, which is the main frame.
     */
    @Override
    public final void logMessage(final String message,final  String title) {
        Dialogs.showInfoMessage(dialogParent,message,title);
    }

    /**
     * Sends status text to Dialogs.showMessageOnFrame on the main frame, rather than the
     * info-dialog path used by logMessage.
     */
    @Override
    public final void logStatus(final String message,final  String title){
        Dialogs.showMessageOnFrame(mainFrame,message,title);
    }

    /**
     * Undoes the startMinimized state set at the end of the constructor. It shows the frame,
     * restores it from ICONIFIED to NORMAL and raises it above other windows.
     */
    @Override
    public final void onStart() {
        mainFrame.setVisible(true);
        mainFrame.setExtendedState(Frame.NORMAL);
        mainFrame.toFront();
    }

    /**
     * Joins all lines into one HTML list with Dialogs.buildHtmlList and shows it in a modal
     * JOptionPane. The error icon is used whatever the title, and the calling thread waits until
     * the dialog is dismissed.
     */
    @Override
    public final void logLines(final Vector<String> messages,final  String title) {
        String html = Dialogs.buildHtmlList(messages);
        JOptionPane.showMessageDialog(mainFrame, "<html>" + html + "</html>", title, JOptionPane.ERROR_MESSAGE);
    }
    /**
     * Builds the whole window in one pass from this.properties after super() has run. ECR_TYPE,
     * SERIAL_TYPE, ecrPort, PREVALIDARE_TYPE, PRICE_TYPE, syntaxType and startMinimized must be
     * present. The enum entries must hold constant names, since Enum.valueOf throws on null or
     * unknown text and startsWith and trim throw on null.
     */
    public EcrMainGuiImpl(final Properties properties,final  String version,final  boolean singleMode,final  boolean nativeMode,PropertyStore propertyStore) {
        super(properties,version,singleMode,nativeMode,propertyStore);
        AppState.getInstance();
        // Port choices come from AppState. The combo must exist before the settings panel adds it
        // and before the saved port is selected.
        this.portCombo = new JComboBox<String>(AppState.getPortOptions());
        this.paymentRemapField = new JTextField(10);
        this.tvaRemapField = new JTextField(10);

        // statusSink is later passed to LicenseRequests.handleLicenseRequest in verify.
        this.statusSink = new WarningNotifier(this);
        this.mainFrame = new JFrame();
        // dialogParent and the static AppWindow.window both point at this frame. verify opens its
        // license dialogs over AppWindow.window.
        this.dialogParent = this.mainFrame;
        AppWindow.window = this.mainFrame;
        this.mainFrame.setTitle("FiscalWire by Acme Systems - nici o licenta incarcata");
        if (SystemTray.isSupported()) {
            System.out.println("system tray supported");
            systemTray = SystemTray.getSystemTray();
            // With a tray, the close box only hides the frame and the process keeps running. The
            // tray menu offers items to show or hide the window again.
            this.mainFrame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

            // Stays null if the resource cannot be read. The IOException is only printed and
            // construction carries on.
            BufferedImage trayIconImage = null;
            try {
                trayIconImage = ImageIO.read(ClassLoader.getSystemResource("images/dever_logo_mic.png"));
                this.mainFrame.setIconImage(trayIconImage);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Tray menu: "Inchide driver" goes to MainGuiDelegateListener, and "Afiseaza" and
            // "Ascunde" go to ShowMainWindowListener and MinimizeWindowListener. Each listener is
            // built with this instance.
            PopupMenu trayPopupMenu = new PopupMenu();

            MenuItem closeItem = new MenuItem("Inchide driver");
            closeItem.addActionListener(new MainGuiDelegateListener(this));
            trayPopupMenu.add(closeItem);

            MenuItem showItem = new MenuItem("Afiseaza");
            showItem.addActionListener(new ShowMainWindowListener(this));

            trayPopupMenu.add(showItem);

            MenuItem hideItem = new MenuItem("Ascunde");
            hideItem.addActionListener(new MinimizeWindowListener(this));
            trayPopupMenu.add(hideItem);

            trayIcon = new TrayIcon(trayIconImage, "FiscalWire by Acme Systems [.example]", trayPopupMenu);
            trayIcon.setImageAutoSize(true);
            // A failed systemTray.add is only printed and construction goes on.
            try {
                systemTray.add(trayIcon);
            } catch (AWTException ex) {
                ex.printStackTrace();
            }
            this.mainFrame.setIconImage(trayIconImage);
            trayIcon.addMouseListener(new TrayToggleListener(this));
        } else {
            // Without tray support, closing the window ends the process through EXIT_ON_CLOSE.
            this.mainFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        }

        this.mainFrame.getContentPane().setLayout(new MigLayout());

        JTabbedPane tabbedPane = new JTabbedPane();
        JPanel operationsPanel;

        // Enum.valueOf throws for a missing or unknown ECR_TYPE, so a bad saved model stops
        // construction here.
        String ecrTypeString = this.properties.getProperty(ConfigKey.ECR_TYPE.toString());
        ecrType = EcrType.valueOf(ecrTypeString);

        // Operations tab: a three-column grid whose fourth row grows.
        operationsPanel = new JPanel(new MigLayout("","[grow][][]","[][][][grow]"));

        // About box: version text, reseller details from resellerKey, then the two license labels,
        // which are empty when created here.
        JPanel aboutPanel = new JPanel(new MigLayout());
        TitledBorder aboutBorder = new TitledBorder("Despre");
        aboutPanel.setBorder(aboutBorder);
        JLabel versionAboutLabel = null;
        versionAboutLabel = new JLabel("FiscalWire - driver case de marcat Datecs");
        versionAboutLabel.setForeground(Color.RED);
        aboutPanel.add(versionAboutLabel, "wrap");
        versionAboutLabel = new JLabel("Dezvoltat de Acme Systems [.example] - versiunea " + version);
        versionAboutLabel.setForeground(Color.RED);
        aboutPanel.add(versionAboutLabel, "wrap");
        versionAboutLabel = new JLabel("Distribuit de " + resellerKey.getNumePartener());
        aboutPanel.add(versionAboutLabel, "wrap");
        versionAboutLabel = new JLabel("Website: " + resellerKey.getWww());
        aboutPanel.add(versionAboutLabel, "wrap");
        versionAboutLabel = new JLabel("Tel: " + resellerKey.getTel());
        aboutPanel.add(versionAboutLabel, "wrap");
        versionAboutLabel = new JLabel("Email: " + resellerKey.getEmail());
        aboutPanel.add(versionAboutLabel, "wrap");
        JTextArea aboutTextArea = new JTextArea();
        aboutTextArea.setText(resellerKey.getAltele());
        aboutPanel.add(aboutTextArea, "wrap");

        aboutPanel.add(licenseStatusLabel, "span 2, wrap");
        aboutPanel.add(licenseInfoLabel, "span 2, wrap");
        versionAboutLabel = null;
        aboutTextArea = null;
        operationsPanel.add(aboutPanel, "grow, span 2");
        aboutPanel = null;


        // Action buttons sit two per row, and "wrap" on the second of each pair starts the next
        // row. Leaving out a pair for an unsupported model therefore removes a whole row.
        JPanel actionsPanel = new JPanel(new MigLayout("", "[grow][]", "[][][][][][grow]"));
        JButton reportXButton;
        reportXButton = new JButton("Raport X");
        reportXButton.addActionListener(new XReportListener(this));
        actionsPanel.add(reportXButton, "growx");

        JButton reportZButton = null;
        reportZButton = new JButton("Raport Z");
        reportZButton.addActionListener(new ZReportListener(this));
        actionsPanel.add(reportZButton, "growx, wrap");
        reportZButton = null;

        JButton copyBonButton = new JButton("Copie bon");
        copyBonButton.addActionListener(new ReceiptCopyListener(this));
        actionsPanel.add(copyBonButton, "growx");
        copyBonButton = null;

        JButton journalReportButton = new JButton("Raport JE Tiparit");
        journalReportButton.addActionListener(new JournalReportListener(this));
        actionsPanel.add(journalReportButton, "growx,wrap");
        journalReportButton = null;

        // Local copy of the frame for the listener constructors below. It shadows the field and
        // holds the same frame.
        JFrame mainFrame = this.mainFrame;

        // The periodic, XML and date-setting buttons are always built with their listeners. They
        // are only added to the panel when AppState's current model reports support, so otherwise
        // they never appear.
        JButton periodicZReportButton = new JButton("Periodic dupa nr Z");
        periodicZReportButton.addActionListener(new PeriodicReportListener2(this, mainFrame));

        JButton periodicDateReportButton = new JButton("Periodic dupa Data");
        periodicDateReportButton.addActionListener(new SummaryReportListener(this, mainFrame));
        if (AppState.getInstance().ecrType.isSupportsPeriodicReports()) {
            actionsPanel.add(periodicZReportButton, "growx");
            actionsPanel.add(periodicDateReportButton, "growx,wrap");
        }
        periodicDateReportButton = null;
        periodicZReportButton = null;

        JButton xmlZReportButton = new JButton("Xml dupa nr Z");
        xmlZReportButton.addActionListener(new XmlExportZRangeListener(this, mainFrame));
        JButton xmlDateReportButton = new JButton("Xml dupa perioada");
        xmlDateReportButton.addActionListener(new XmlExportDateRangeListener(this, mainFrame));
        if (AppState.getInstance().ecrType.isSupportsXmlReports()) {
            actionsPanel.add(xmlZReportButton, "growx");
            actionsPanel.add(xmlDateReportButton, "growx, wrap");
        }
        xmlDateReportButton = null;
        xmlZReportButton = null;

        JButton quitButton = new JButton("Inchide aplicatie");
        quitButton.addActionListener(new QuitListener(this));
        actionsPanel.add(quitButton, "growx");

        JButton helpButton = new JButton("Ajutor");
        helpButton.addActionListener(new OpenManualListener());
        actionsPanel.add(helpButton, "wrap, growx");

        JButton setDateTimeButton = new JButton("Seteaza data si ora in echipamentul fiscal");
        setDateTimeButton.addActionListener(new ConfigDateListener(this, mainFrame));
        if (AppState.getInstance().ecrType.isCanSetDateFromPc()) {
            actionsPanel.add(setDateTimeButton, "growx, span 2, wrap");
        }
        setDateTimeButton = null;

        // The update button is added for every model, unlike the report buttons around it.
        JButton updateButton = new JButton("<html><font color=\"blue\">Update / Actualizare FiscalWire</font></html>");
        updateButton.addActionListener(new UpdateLauncherListener(mainFrame));
        actionsPanel.add(updateButton, "grow, span 2, wrap");
        updateButton = null;

        JButton monthlyExportButton = new JButton("<html><font color=\"red\" size=\"+1\">Export Lunar ANAF</font></html>");
        monthlyExportButton.addActionListener(new MonthlyExportListener(this, mainFrame));
        if (AppState.getInstance().ecrType.isSupportsXmlReports()) {
            actionsPanel.add(monthlyExportButton, "grow, span 2, wrap");
        }
        monthlyExportButton = null;

        // Shown under the same XML-support test as the other XML entries. The license check for
        // XML exports happens in exportXmlReport.
        JButton extractFileButton = new JButton("Extrage fisier dupa nume");
        extractFileButton.addActionListener(new XmlFileNameListener(this, mainFrame));

        if (AppState.getInstance().ecrType.isSupportsXmlReports()) {
            actionsPanel.add(extractFileButton, "grow, span 2, wrap");
        }

        actionsPanel.setBorder(new TitledBorder("Actiuni"));
        operationsPanel.add(actionsPanel, "grow, wrap, spany 2");
        actionsPanel = null;
        JPanel cashOperationsPanel;
        cashOperationsPanel = new JPanel(new MigLayout());

        // Two amount fields, one for money put in and one for money taken out, both passed to
        // LoadCashListener. A single ClearFieldsCallable over this pair is shared by the confirm
        // listener and the cancel button, so both act on the same two fields.
        final JTextField receivedMoneyField = new JTextField(10);
        final JTextField removedMoneyField = new JTextField(10);

        cashOperationsPanel.add(new JLabel("Depune bani in casa"));
        cashOperationsPanel.add(receivedMoneyField, "wrap");
        cashOperationsPanel.add(new JLabel("Scoate bani din casa"));
        cashOperationsPanel.add(removedMoneyField, "wrap");
        ClearFieldsCallable fieldPair = new ClearFieldsCallable(removedMoneyField, receivedMoneyField);

        JButton confirmCashOpButton = new JButton("Confirma");
        confirmCashOpButton.addActionListener(new LoadCashListener(this, receivedMoneyField, removedMoneyField, fieldPair));
        cashOperationsPanel.add(confirmCashOpButton);

        JButton cancelCashOpButton = new JButton("Anuleaza");
        cancelCashOpButton.addActionListener(new CallableActionListener(fieldPair));
        cashOperationsPanel.add(cancelCashOpButton);

        cashOperationsPanel.setBorder(new TitledBorder("Operatiuni numerar casa"));
        operationsPanel.add(cashOperationsPanel, "grow, span 2, wrap");
        cashOperationsPanel = null;

        JPanel cuiPanel = new JPanel(new MigLayout());

        cuiPanel.add(new JLabel("Cod Fiscal - cu RO pt platitor TVA"));
        final JTextField cuiField = new JTextField(15);
        cuiPanel.add(cuiField, "wrap");
        JButton confirmCuiButton = new JButton("Confirma");
        confirmCuiButton.addActionListener(
                new SetFiscalCodeListener(this, cuiField));
        cuiPanel.add(confirmCuiButton);
        JButton cancelCuiButton = new JButton("Anuleaza");
        // ClearFieldsCallable takes two fields. Passing cuiField twice makes cancel act on the
        // single fiscal-code field.
        cancelCuiButton.addActionListener(new CallableActionListener(new ClearFieldsCallable(cuiField, cuiField)));
        cuiPanel.add(cancelCuiButton);
        cuiPanel.setBorder(new TitledBorder("Cod fiscal"));
        operationsPanel.add(cuiPanel, "growx, span 3, wrap");
        cuiPanel = null;
        // The log panel spans all three columns. The 200x150 minimum and preferred size keep the
        // pane visible before any text arrives.
        JPanel logPanel = new JPanel(new MigLayout("","grow","grow"));
        logPane.setEditable(false);
        logPane.setContentType("text/html");
        Dimension logDimension = new Dimension(200, 150);
        logPane.setMinimumSize(logDimension);
        logPane.setPreferredSize(logDimension);
        logScroll = new JScrollPane(logPane);
        logPanel.add(logScroll, "grow, wrap");
        operationsPanel.add(logPanel, "grow, span 3");
        logPanel = null;
        tabbedPane.addTab("Operatiuni", operationsPanel);
        operationsPanel = null;
        JPanel settingsPanel = null;
//Settings panel

        settingsPanel = new JPanel(new MigLayout("", "grow"));

        JTabbedPane settingTabs = new JTabbedPane();
        JPanel settingsStandardPanel = null;
        settingsStandardPanel = new JPanel(new MigLayout("", "grow"));

        JPanel portPanel = new JPanel(new MigLayout());
        portPanel.add(new JLabel("Model casa marcat"));

        portPanel.add(ecrModelCombo, "span 3, wrap, grow");

        portPanel.add(new JLabel("Port comunicatie"));
        portPanel.add(portCombo, "span 1,");
        portPanel.add(new JLabel("Librarie seriala"));
        portPanel.add(serialLibCombo, "wrap");
        portPanel.add(new JLabel("Port serial"));
        portPanel.add(this.serialPortField, "grow");
        portPanel.add(new JLabel("Viteza"));
        portPanel.add(this.serialSpeedField, "wrap");
        portPanel.add(new JLabel("LAN IP"));
        portPanel.add(this.lanIpField, "grow");
        portPanel.add(new JLabel("LAN port"));
        portPanel.add(this.lanPortField, "");
        // The speed is filled before any listener is attached, so the value is already in place
        // when the selection events below run.
        this.serialSpeedField.setText(this.properties.getProperty(ConfigKey.ecrSpeed.toString()));
        ecrTypeString = this.properties.getProperty(ConfigKey.ECR_TYPE.toString());
        ecrType = EcrType.valueOf(ecrTypeString);
        // The saved model is selected before EcrModelChangeListener is attached, so this first selection
        // is not delivered to it.
        ecrModelCombo.setSelectedItem(ecrType);
        ecrModelCombo.addActionListener(new EcrModelChangeListener(this));
        // The serial library is selected while serialLibCombo has no listener, so setting the
        // saved value fires nothing.
        String serialLibTypeString = this.properties.getProperty(ConfigKey.SERIAL_TYPE.toString());
        SerialLibType serialLibType = SerialLibType.valueOf(serialLibTypeString);
        serialLibCombo.setSelectedItem(serialLibType);
        // ConnectionTypeListener is attached before the saved port is selected below. JComboBox notifies
        // action listeners on setSelectedItem, so that selection reaches ConnectionTypeListener just like a
        // user choice.
        portCombo.addActionListener(new ConnectionTypeListener(this));
        portPanel.setBorder(new TitledBorder("Comunicatie"));

        // ecrPort must be non-null because startsWith is called on it. Values starting with "tcp"
        // take the LAN branch; all others are treated as a serial port name.
        String serialPort = this.properties.getProperty(ConfigKey.ecrPort.toString());
        if (serialPort.startsWith("tcp")) {
            // format: tcp=<ip>=<port>
            Vector<String> elements = CommonUtils.split(serialPort, '=');
            // Fallbacks for a short value or a non-numeric port: "tcp=host" gives an empty IP and
            // port 3999, "tcp=host=4000" gives host and 4000, and "tcp=host=x" gives host and
            // 3999.
            String ip = "";
            int port = 3999;
            if (elements.size() >= 3) {
                ip = elements.get(1);
                String portString = elements.get(2);
                if (StringUtils.isNumeric(portString)) {
                    port = Integer.parseInt(portString);
                }
            }
            this.lanIpField.setText(ip);
            this.lanPortField.setText(String.valueOf(port));
            // The IP and port fields are filled before this selection, so ConnectionTypeListener
            // sees them already set when it runs.
            portCombo.setSelectedItem("LAN / retea");
        } else {
            AppState appStateRef = AppState.getInstance();
            // A port that AppState currently lists is selected directly. Any other saved name
            // selects the manual entry and is copied into serialPortField.
            if (appStateRef.listSerialPorts().contains(serialPort)) {
                portCombo.setSelectedItem(serialPort);
            } else {
                portCombo.setSelectedItem("Alt port serial / manual");
                serialPortField.setText(serialPort);
            }
        }
        settingsStandardPanel.add(portPanel, "span 3, wrap, growx");
        portPanel = null;

        // Non-resident settings: a default command file and a default answer file, each with an
        // Alege button whose listener receives this panel.
        JPanel singleModePanel = new JPanel(new MigLayout());
        singleModePanel.add(new JLabel("Fisier de comanda implicit"));
        singleModePanel.add(this.cmdFileField, "growx, span 3");
        this.cmdFileField.setText(this.properties.getProperty(ConfigKey.SINGLEMODE_CMDFILE.toString()));
        JButton cmdChooseButton = new JButton("Alege");
        cmdChooseButton.addActionListener(new ChooseDefaultCommandFileListener(this, singleModePanel));
        singleModePanel.add(cmdChooseButton, "wrap");

        singleModePanel.add(new JLabel("Fisier de raspuns implicit"));
        singleModePanel.add(this.answerFileField, "growx, span 3");
        this.answerFileField.setText(this.properties.getProperty(ConfigKey.SINGLEMODE_ANSWERFILE.toString()));
        JButton answerChooseButton = new JButton("Alege");
        answerChooseButton.addActionListener(new ChooseDefaultAnswerFileListener(this, singleModePanel));
        singleModePanel.add(answerChooseButton, "wrap");
        // The title is red for the mode this process was started in (singleMode) and light gray
        // otherwise. The resident box below follows the same scheme with nativeMode.
        TitledBorder singleModeBorder = new TitledBorder("Mod nerezident");
        if (this.singleMode) {
            singleModeBorder.setTitleColor(Color.RED);
        } else {
            singleModeBorder.setTitleColor(Color.LIGHT_GRAY);
        }
        singleModePanel.setBorder(singleModeBorder);
        singleModeBorder = null;
        settingsStandardPanel.add(singleModePanel, "span 3, wrap, growx");
        singleModePanel = null;
        // Resident-mode settings: command directory, extensions, the same-file checkbox, move and
        // answer directories, answer file name, and the date and time formats.
        JPanel residentModePanel = new JPanel(new MigLayout());
        residentModePanel.add(new JLabel("Director fisiere comanda"));
        residentModePanel.add(this.nativeDirField, "growx, span 3");
        this.nativeDirField.setText(this.properties.getProperty(ConfigKey.NATIVE_DIR.toString()));

        JButton nativeDirChooseButton = new JButton("Alege");
        nativeDirChooseButton.addActionListener(new ChooseCommandDirectoryListener(this, residentModePanel));
        residentModePanel.add(nativeDirChooseButton, "wrap");

        residentModePanel.add(new JLabel("Extensii fisiere"));
        residentModePanel.add(this.extensionsField, "");
        this.extensionsField.setText(this.properties.getProperty(ConfigKey.NATIVE_EXTENSIONS.toString()));

        residentModePanel.add(this.answerInSameFileBox, "wrap, span 2");
        // Boolean.parseBoolean returns false for a missing value or any text other than "true" in
        // any case. In that case the separate answer settings stay enabled.
        boolean sameFileBool = Boolean.parseBoolean(this.properties.getProperty(ConfigKey.answerInTheSameFile.toString()));
        this.answerInSameFileBox.setSelected(sameFileBool);
        // Attached after setSelected, so the saved state does not reach CheckboxToggleListener
        // during construction.
        this.answerInSameFileBox.addActionListener(new CheckboxToggleListener(this));

        residentModePanel.add(new JLabel("Muta fisiere comanda"));
        residentModePanel.add(this.moveDirField, "growx, span 3");
        this.moveDirField.setText(this.properties.getProperty(ConfigKey.NATIVE_DIR_MOVE.toString()));

        moveDirButton = new JButton("Alege");
        moveDirButton.addActionListener(new ChooseMoveDirectoryListener(this, residentModePanel));
        residentModePanel.add(moveDirButton, "wrap");

        residentModePanel.add(new JLabel("Director fisiere raspuns"));
        residentModePanel.add(this.answerDirField, "growx, span 3");
        this.answerDirField.setText(this.properties.getProperty(ConfigKey.RESIDENTMODE_ANSWERDIR.toString()));

        answerDirButton = new JButton("Alege");
        answerDirButton.addActionListener(new ChooseAnswerDirectoryListener(this, residentModePanel));
        residentModePanel.add(answerDirButton, "wrap");

        residentModePanel.add(new JLabel("Nume fisier raspuns"));
        residentModePanel.add(this.answerFileNameField, "growx, span 3, wrap");
        this.answerFileNameField.setText(this.properties.getProperty(ConfigKey.RESIDENTMODE_ANSWERFILE.toString()));

        residentModePanel.add(new JLabel("Format data"));
        residentModePanel.add(this.dateFormatField, "growx");
        this.dateFormatField.setText(this.properties.getProperty(ConfigKey.ANSWERFILE_DATEFORMAT.toString()));

        residentModePanel.add(new JLabel("Format ora"));
        residentModePanel.add(this.timeFormatField, "growx");
        this.timeFormatField.setText(this.properties.getProperty(ConfigKey.ANSWERFILE_TIMEFORMAT.toString()));
        // Must run after moveDirButton and answerDirButton are created above, because it calls
        // setEnabled on both. It applies the saved same-file flag to the resident fields.
        setResidentFieldsEnabled(sameFileBool);
        TitledBorder residentModeBorder = new TitledBorder("Mod rezident");
        if (this.nativeMode) {
            residentModeBorder.setTitleColor(Color.RED);
        } else {
            residentModeBorder.setTitleColor(Color.LIGHT_GRAY);
        }
        residentModePanel.setBorder(residentModeBorder);
        settingsStandardPanel.add(residentModePanel, "span 3, wrap, growx");
        residentModePanel = null;
        settingTabs.addTab("Standard", settingsStandardPanel);

        // Altele sub-tab: prevalidation, price type, syntax, logic number, payment and TVA
        // remapping, and the two external report roots.
        JPanel otherSettingsPanel = new JPanel(new MigLayout());
        otherSettingsPanel.setBorder(new TitledBorder("Altele"));

        otherSettingsPanel.add(new JLabel("Prevalidare bonuri"));
        otherSettingsPanel.add(prevalidationCombo, "span 3, wrap, growx");
        PrevalidationType prevalidationType = PrevalidationType.valueOf(this.properties.getProperty(ConfigKey.PREVALIDARE_TYPE.toString()));
        if (prevalidationType != null) {
            prevalidationCombo.setSelectedItem(prevalidationType);
        } else {
            prevalidationCombo.setSelectedItem(PrevalidationType.CORECTEAZA_BONURI_DACA_SE_POATE);
        }
        otherSettingsPanel.add(new JLabel("Tip Pret"));
        otherSettingsPanel.add(priceTypeCombo, "span 3, growx, wrap");
        // PRICE_TYPE and syntaxType must hold constant names of their enums, or valueOf throws and
        // construction stops.
        PriceType priceType = PriceType.valueOf(this.properties.getProperty(ConfigKey.PRICE_TYPE.toString()));
        priceTypeCombo.setSelectedItem(priceType);
        otherSettingsPanel.add(new JLabel("Sintaxa Fisiere"));
        otherSettingsPanel.add(syntaxCombo, "span 3, growx, wrap");
        SyntaxType syntaxType = SyntaxType.valueOf(this.properties.getProperty(ConfigKey.syntaxType.toString()));
        syntaxCombo.setSelectedItem(syntaxType);
        // Declares a local that shadows the ecrType field; the field keeps the value set earlier.
        EcrType ecrType = EcrType.valueOf(this.properties.getProperty(ConfigKey.ECR_TYPE.toString()));
        // EcrModelChangeListener is attached by now, so this repeated selection is delivered to it as an
        // action event.
        ecrModelCombo.setSelectedItem(ecrType);

        otherSettingsPanel.add(new JLabel("Numar logic"));
        otherSettingsPanel.add(this.logicNumberField, "wrap");
        this.logicNumberField.setText(this.properties.getProperty(ConfigKey.nrLogic.toString()));

        this.charsetField.setText(this.properties.getProperty(ConfigKey.NATIVE_CHARSET.toString()));
        otherSettingsPanel.add(new JLabel("Mapare tip plata"));
        otherSettingsPanel.add(this.paymentRemapField, "span 3, growx, wrap");
        this.paymentRemapField.setText(this.properties.getProperty(ConfigKey.paymentRemapping.toString()));
        otherSettingsPanel.add(new JLabel("Mapare TVA"));
        otherSettingsPanel.add(this.tvaRemapField, "span 3, growx, wrap");
        this.tvaRemapField.setText(this.properties.getProperty(ConfigKey.tvaRemapping.toString()));
        otherSettingsPanel.add(new JLabel("Reports Xml External Root Folder"));
        otherSettingsPanel.add(this.xmlRootField, "span 3, growx, wrap");
        xmlRootField.setText(this.properties.getProperty(ConfigKey.reportXmlExternalFolderRoot.toString()));
        otherSettingsPanel.add(new JLabel("Reports Periodical External Root Folder"));
        otherSettingsPanel.add(this.periodicRootField, "span 3, growx, wrap");
        periodicRootField.setText(this.properties.getProperty(ConfigKey.reportPeriodicExternalFolderRoot.toString()));
        settingTabs.addTab("Altele", otherSettingsPanel);
        settingsPanel.add(settingTabs, "span 3, wrap, growx");
        settingTabs = null;
        settingsStandardPanel = null;

        saveRestartButton = new JButton("Salveaza si Restart");
        saveRestartButton.addActionListener(new SaveSettingsListener(this));
        settingsPanel.add(saveRestartButton);

        JButton changePasswordBottom = new JButton("Schimba parola si Restart");
        changePasswordBottom.addActionListener(new ChangePasswordListener(this));
        settingsPanel.add(changePasswordBottom);
        changePasswordBottom = null;

        requestLicenseButton = new JButton("Cere licenta");
        requestLicenseButton.addActionListener(new ActivateLicenseListener(this));
        settingsPanel.add(requestLicenseButton);

        tabbedPane.addTab("Setari", settingsPanel);
        settingsPanel = null;
        this.mainFrame.getContentPane().add(tabbedPane);

        // pack sizes the frame to its layout before the visibility decision, so a later onStart
        // shows it at that size.
        this.mainFrame.pack();
        // startMinimized must be present, as trim is called on it. "true" in any case hides and
        // iconifies the frame until onStart; anything else shows it now.
        String minimizedString = this.properties.getProperty(ConfigKey.startMinimized.toString()).trim();
        boolean minimized = Boolean.parseBoolean(minimizedString);
        if (minimized) {
            this.mainFrame.setVisible(false);
            this.mainFrame.setExtendedState(JFrame.ICONIFIED);
        } else {
            this.mainFrame.setVisible(true);
        }
        // MessageDispatcher receives this instance for both of its parameters and becomes the
        // LicenseWorker's callback.
        MessageDispatcher callback = new MessageDispatcher(this, this);
// Check the Licensing State Machine
        String trialDownloadURL = this.properties.getProperty(ConfigKey.directDownloadLicenseURI.name());
        // The worker is started only after the window is fully built, so anything it sends back
        // finds every widget in place. It gets the download URI from the properties and the
        // propertyStore passed to this constructor.
        LicenseWorker licensingThread = new LicenseWorker(trialDownloadURL, callback, propertyStore,this);
        licensingThread.setName("LicensingStateMachineThread");
        licensingThread.start();
    }

    /**
     * When answers go into the command file, disables the move directory, answer directory and
     * answer file name controls; otherwise enables them. The date and time format fields stay
     * enabled either way.
     */
    private void setResidentFieldsEnabled(boolean sameFileFlag)
    {
        moveDirField.setEnabled(!sameFileFlag);
        moveDirButton.setEnabled(!sameFileFlag);
        answerDirField.setEnabled(!sameFileFlag);
        answerDirButton.setEnabled(!sameFileFlag);
        this.answerFileNameField.setEnabled(!sameFileFlag);
    }

    @Override
    public final void logDeviceEvent(final String message, MessageLevel2 msgType) {
        AppLogger.info(this, msgType.name() + " : " + message);
        String htmlString = "";
        switch (msgType) {
            case ERROR:
                htmlString = "<font color=\"red\">" + message + "</font><br>";
                break;
            case WARNING:
                htmlString = "<font color=\"orange\">" + message + "</font><br>";
                break;
            case OK:
                htmlString = "<font color=\"blue\">" + message + "</font><br>";
                break;
            case NEWS:
                htmlString = "<font color=\"blue\">" + message + "</font><br>";
                break;
            case INFO:
                htmlString = message + "<br>";
                break;
        }
        SimpleDateFormat sdf = DateFormats.logTimeFormat;
        logText = logText + sdf.format(new Date()) + ": " + htmlString;
        // The whole accumulated log is set again on every event, so the work grows with the log
        // size until clearLog empties it.
        logPane.setText("<html>" + logText + "</html>");
        // selectAll followed by a zero-length select at the selection end moves the caret to the
        // end of the document. This makes the scroll pane follow the newest line.
        logPane.selectAll();
        int selectEnd = logPane.getSelectionEnd();
        logPane.select(selectEnd, selectEnd);
    }

    /**
     * Asks for a Z number or an "a-b" range and returns a Hashtable with z_start and z_stop: "7"
     * gives 7 and 7, and " 1 - 5 " gives 1 and 5, kept in the order typed. Unparseable text, or a
     * dash split into other than two parts, shows an error and returns null. Cancel or a blank
     * answer returns both values as -1 instead of null.
     */
    private static Map promptZRange(Component parent) {
        int zStart = -1;
        int zStop = -1;
        String zText = JOptionPane.showInputDialog(parent, "nr z (ex: 1 sau 1-5", "");
        if (zText != null && zText.trim().length() > 0) {
            zText = zText.trim();
            if (zText.contains("-")) {
                Vector<String> zElements = CommonUtils.split(zText, '-');
                if (zElements.size() != 2) {
                    String message = "Valoare incorecta : \"" + zText + "\"";
                    Dialogs.showErrorMessage(parent, message, MessageKind.ERROR);
                    return null;
                } else {
                    try {
                        String zStartString = zElements.get(0);
                        String zStopString = zElements.get(1);
                        zStart = Integer.parseInt(zStartString.trim());
                        zStop = Integer.parseInt(zStopString.trim());
                    } catch (final NumberFormatException e1) {
                        String message = "Valoare incorecta : \"" + zText + "\"";
                        Dialogs.showErrorMessage(parent, message, MessageKind.ERROR);
                        return null;
                    }
                }
            } else {
                try {
                    // Inner spaces are not removed, so "1 2" fails parseInt and ends in the error
                    // dialog.
                    zStart = Integer.parseInt(zText);
                    zStop = zStart;
                } catch (final NumberFormatException e1) {
                    String message = "Valoare incorecta : \"" + zText + "\"";
                    Dialogs.showErrorMessage(parent, message, MessageKind.ERROR);
                    return null;
                }
            }
        }
        Map zParams = new Hashtable();
        zParams.put("z_start", zStart);
        zParams.put("z_stop", zStop);
        return zParams;
    }

    /**
     * Asks for one date and time, prefilled with the current time in dateTimeFormat. Returns the
     * parsed Date, or null after an error dialog when isValidDate rejects the text. dateObject is
     * cleared first, so a ParseException after the check passes also returns null, without a
     * dialog.
     */
    private static Date readDate(Component parent) {
        Date dateObject = new Date();
        // The PC's date and time, formatted with dateTimeFormat, are the prefilled answer.
        String dateString = DateFormats.dateTimeFormat.format(dateObject);

        String dateMessage = new StringBuilder().append("Introduceti data in format ").append(DateFormats.dateTimeFormat.toPattern()).toString();
        dateString = JOptionPane.showInputDialog(parent, dateMessage, dateString);
        dateObject = null;
        boolean dateValid = StringUtils.isValidDate(dateString, DateFormats.dateTimeFormat);
        if (dateValid) {
            try {
                dateObject = DateFormats.dateTimeFormat.parse(dateString);
            } catch (ParseException e) {
            }
        } else {
            String message = new StringBuilder().append("Format de data incorect").toString();
            Dialogs.showErrorMessage(parent, message, MessageKind.ERROR);
            return null;
        }
        return dateObject;
    }

    /**
     * Asks for a start date (default today) and then a stop date, both in dateFormat. Returns
     * date_start and date_stop in a Hashtable, or null after an error dialog. A ParseException
     * after a passed check keeps the proposed default for that date instead.
     */
    private static Map readDateRange(Component parent) {
        Date today = DateUtils.today();
        Date dateStart = today;
        String dateMessage = "Introduceti data de start";
        String dateString = DateFormats.dateFormat.format(dateStart);
        dateString = JOptionPane.showInputDialog(parent, dateMessage, dateString);
        boolean dateValid = StringUtils.isValidDate(dateString, DateFormats.dateFormat);
        if (dateValid) {
            try {
                dateStart = DateFormats.dateFormat.parse(dateString);
            } catch (ParseException e) {
            }
        } else {
            String message = "Format de data incorect";
            Dialogs.showErrorMessage(parent, message, MessageKind.ERROR);
            return null;
        }

        // default stop: last day of the start date's month
        Date dateStop = DateUtils.endOfDay(Dialogs.addDays(DateUtils.nextMonth(DateUtils.firstDayOf(DateUtils.monthOf(dateStart) - 1, DateUtils.yearOf(dateStart))), -1));

        dateMessage = "Introduceti data de stop";
        dateString = DateFormats.dateFormat.format(dateStop);
        dateString = JOptionPane.showInputDialog(parent, dateMessage, dateString);
        dateValid = StringUtils.isValidDate(dateString, DateFormats.dateFormat);
        if (dateValid) {
            try {
                dateStop = DateFormats.dateFormat.parse(dateString);
            } catch (ParseException e) {
            }
        } else {
            String message = "Format de data incorect";
            Dialogs.showErrorMessage(parent, message, MessageKind.ERROR);
            return null;
        }
        // The stop moves to end of day so the whole last day is inside the range; the start stays
        // as parsed.
        dateStop = DateUtils.endOfDay(dateStop);
        Map dateParams = new Hashtable();
        dateParams.put("date_start", dateStart);
        dateParams.put("date_stop", dateStop);
        return dateParams;
    }

    /**
     * Runs an XML export for a prepared parameter map. The model must support XML reports and the
     * license must include xmlReportsEnabled, checked in that order; each failure shows its own
     * error. With an upload URL configured, the user may choose to send the export by email, and
     * the flag and address go into the same map that the driver receives.
     */
    private void exportXmlReport(Map params) {
        if (AppState.getInstance().ecrType.isSupportsXmlReports()) {
            if (LicenseManager.getInstance().hasFeature(FeatureFlag.xmlReportsEnabled)) {
                // An alias, not a copy: every put below lands in params, which is the map passed
                // to the driver.
                Map xmlReportParams = params;
                String uploadUrl = (String) properties.get(ConfigKey.easyAnafUploadUrl.toString());
                xmlReportParams.put("XML_REPORT_URL", uploadUrl);
                // Defaults to no upload; only the path where the user agrees to send sets it to
                // "true".
                xmlReportParams.put("XML_REPORT_UPLOAD_REQUESTED", "false");
                if (StringUtils.isNotEmpty(uploadUrl)) {
                    if (Dialogs.askYesNo(dialogParent, "Doriti sa trimiteti exportul direct la contabilitate ?", MessageKind.ATTENTION)) {
                        String email = "";
                        // The last used address is kept in emailcontabilitate.txt in the
                        // application directory. If reading fails, the error is printed and the
                        // prompt starts empty. Newlines are removed so a line break from the file
                        // does not reach the prompt.
                        String emailFilePath = FileUtils2.getAppDir() + File.separator + "emailcontabilitate.txt";
                        try {
                            email = FileUtils2.readFile(emailFilePath);
                            email = email.replace("\n", "");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        // The loop ends when the address passes validation or when the user
                        // confirms an address that fails it. Declining the confirmation asks
                        // again. Cancel at the prompt starts no export.
                        do {
                            boolean askAgain = false;
                            email = JOptionPane.showInputDialog(dialogParent, "Introduceti adresa de email destinatie !! ", email);
                            if (email == null) {
                                return;
                            }
                            email = email.trim();
                            // Each repeated prompt is prefilled with the trimmed text the user
                            // typed last, so a rejected address can be corrected instead of
                            // retyped.
                            if (!CommonUtils.isValidEmail(email) && !Dialogs.askYesNo(dialogParent, "Confirmati ca adresa " + "\"" + email + "\"" + " este corecta", MessageKind.ATTENTION)) {
                                askAgain = true;
                            }
                            if (!askAgain) {
                                break;
                            }
                        } while (true);
                        xmlReportParams.put("XML_REPORT_UPLOAD_REQUESTED", "true");
                        xmlReportParams.put("XML_REPORT_DESTINATION_EMAIL", email);
                        try {
                            // The chosen address overwrites the saved file for the next export. A
                            // write failure is printed and the export still goes ahead.
                            FileUtils2.writeFile(emailFilePath, email);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                Dialogs.showInfoMessage(this.dialogParent, "FiscalWire va anunta cand se termina raportul XML in fereastra de mesaje ! OK pentru continuare !", MessageKind.ERROR);
                // Each run gets a results folder name from the current time down to milliseconds
                // (year_month_day_hour_minute_second_millis), so separate runs get different
                // names.
                params.put("report_results_folder", new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").format(new Date()));
                AppState.getInstance().driver.exportXmlReport(params);
            } else {
                Dialogs.showErrorMessage(this.dialogParent, "Nu aveti acces la aceasta functie. Achizitionati un pachet superior", MessageKind.ERROR);
            }
        } else {
            Dialogs.showErrorMessage(this.dialogParent, "Functie nesuportata de acest model de casa de marcat", MessageKind.ERROR);
        }
    }

    @Override
    public final boolean verify(LicenseOperation operation, String filePath, String reason) {
        String purpose = "";
        String licenseStr = "";
        StringBuffer daysTrial = new StringBuffer();
        StringBuffer daysAllocate = new StringBuffer();
        StringBuffer isMigrate = new StringBuffer();
        // The cases fall through. migrate and newLicenseAfterTrialBackgroud set isMigrate to "1"
        // and continue into the paid settings; the length check stops migrate from appending a
        // second "1". extend, extendBackground and newLicense leave isMigrate empty. Paid requests
        // use 1825 for both day counts; trial requests use 30 and set isMigrate to "0".
        switch (operation) {
            case migrate:
                if (isMigrate.length() == 0) {
                    isMigrate.append("1");
                }
            case newLicenseAfterTrialBackgroud:
                if (isMigrate.length() == 0) {
                    isMigrate.append("1");
                }
            case extend:
            case extendBackground:
            case newLicense:
                purpose = "licenserequest_fiscalwire_paid.txt";
                licenseStr = "PLATITA";
                daysTrial.append("1825");
                daysAllocate.append("1825");
                break;
            case trial:
            case trialBG:
                purpose = "licenserequest_fiscalwire_trial.txt";
                licenseStr = "TRIAL";
                daysTrial.append("30");
                daysAllocate.append("30");
                isMigrate.append("0");
                break;
        }
        final String purposeFinal = purpose;
        final String licenseStrFinal = licenseStr;
        // FieldParts receives the three buffers after the switch has filled them, together with
        // filePath.
        FieldParts requestData = new FieldParts(isMigrate, daysAllocate, daysTrial, filePath);
        String currentLicenseFile = null;
        LicenseData currentLicense = null;
        // With a license loaded, its message field is used as the license file path, and that file
        // is read and parsed; an empty file leaves currentLicense null. With none loaded, a
        // license is built from reason, filePath and the request data.
        LicenseState licenseInfo = LicenseManager.getInstance().license;
        if (licenseInfo != null) {
            currentLicenseFile = licenseInfo.message;
            if (currentLicenseFile != null) {
                String currentLicenseString = LicenseRequests.readFileAsString(new File(currentLicenseFile));
                if (StringUtils.isNotEmpty(currentLicenseString)) {
                    currentLicense = LicenseRequests.parseLicense(currentLicenseString);
                }
            }
        }
        else {
            BasicFiscalInfo callbackA = new BasicFiscalInfo(reason, filePath, requestData);
            PrimaryStringConverter callbackB = new PrimaryStringConverter(requestData);
            currentLicense = LicenseRequests.buildLicense(callbackA, callbackB);
        }

        // The pending-request file name depends only on the kind, paid or trial, and is resolved
        // against the working directory. So at most one pending request of each kind exists at a
        // time.
        File licenseReqFile = new File(purposeFinal);
        if (licenseReqFile.exists()) {
            try {
                AttributeValue prevRequest = LicenseRequests.readLicenseFile(licenseReqFile);
                Vector<String> messages = new Vector<String>();
                messages.add("Exista deja o cerere de licenta de tip "+licenseStrFinal+" cu id-ul "+prevRequest.timestamp +" . !!");
                messages.add("Se recomanda sa asteptati descarcarea automata a licentei !!");
                // equalsIgnoreCase matches the "TRIAL" label set above. The retry advice differs
                // for trial and paid requests.
                if (licenseStrFinal.equalsIgnoreCase("trial")) {
                    messages.add("FiscalWire va reincerca la fiecare 10 secunde pt Licenta TRIAL, si o va reincarca automat !");
                    messages.add("Daca licenta TRIAL nu este incarcata in 10 minute, si Internetul este functional, reporniti programul si apoi contactati distribuitorul/servisantul !");
                } else {
                    messages.add("FiscalWire va reincerca la fiecare 6h pt Licenta Platita, si o va incarca automat cand este disponibila / aprobata !");
                }
                messages.add("Internetul trebuie sa fie functional !");
                messages.add("<font color=\"red\">Doar in cazul in care ati GRESIT cererea de licenta initiala, anulati cererea veche si faceti alta cerere !!</font>");
                Dialogs.showListMessage(AppWindow.window, messages, MessageKind.LICENSE_INFO);
                // Yes deletes the pending request and carries on to a new one. No repeats the
                // waiting advice and returns false.
                if (Dialogs.askYesNo((Component) AppWindow.window, " Anulam cererea curenta si facem alta ? ", MessageKind.ATTENTION)) {
                    licenseReqFile.delete();
                } else {
                    Vector<String> messages2 = new Vector<String>();
                    messages2.add("Asteptati descarcarea automata a licentei : ");
                    if (licenseStrFinal.equalsIgnoreCase("trial")) {
                        messages2.add("FiscalWire va reincerca la fiecare 10 secunde pt Licenta TRIAL, si o va reincarca automat !");
                        messages2.add("Daca licenta TRIAL nu este incarcata in 10 minute, si Internetul este functional, reporniti programul si apoi contactati distribuitorul/servisantul !");
                    } else {
                        messages2.add("FiscalWire va reincerca la fiecare 6h pt Licenta Platita, si o va incarca automat cand este disponibila !");
                    }
                    messages2.add("Internetul trebuie sa fie functional !");
                    Dialogs.showListMessage(AppWindow.window, messages2, MessageKind.LICENSE_INFO);
                    return false;
                }
            } catch (IOException ioex) {
                AppLogger.error(this, ioex);
                licenseReqFile.delete();
            }
            licenseReqFile = null;
        }

        GuiHolder theCallback = new GuiHolder(this);
        Vector<String> logLines = new Vector<String>();
        File currLicenseFile = null;
        // The current license file is passed only when a loaded license named one; for a newly
        // built license it stays null.
        if (currentLicenseFile != null) {
            currLicenseFile = new File(currentLicenseFile);
        }
        // GuiHolder wraps this instance, and logLines is passed in empty.
        return LicenseRequests.handleLicenseRequest(operation, currentLicense, requestData, this.resellerKey, this.statusSink, currLicenseFile, theCallback, logLines);
    }

    /**
     * Asks for confirmation with a warning that receipts can no longer be printed. Only yes
     * reaches CommonUtils.exit; no leaves the driver running.
     */
    public static void confirmAndClose(EcrMainGuiImpl frame) {
        if (Dialogs.askYesNo(frame.dialogParent, "ATENTIE ! Driverul se va inchide . Nu va mai putea tipari bonuri la casa de marcat ! Sunteti sigur ", MessageKind.ATTENTION)) {
            CommonUtils.exit();
        }
    }

    /**
     * The licence "PC name" of a device, which is also the request code saved as id=code and used
     * to find the request again. The hdd id (six digits or two letters and ten digits) is matched
     * without regard to case, so it is upper-cased: "dt0123456789" gives "FW-DT0123456789".
     */
    public static String buildRequestCode(String hddId) {
        // A null id gives just "FW-". Spaces around the id are trimmed before upper-casing, so "
        // dt0123456789 " gives the same code as the example above.
        return "FW-" + (hddId == null ? "" : hddId.trim().toUpperCase());
    }

    public static JFrame getMainFrame(EcrMainGuiImpl frameBox) {
        return frameBox.mainFrame;
    }

    /**
     * Builds the port setting in the form the constructor parses from ecrPort. LAN needs a
     * non-empty IP and a numeric port and gives "tcp=" + IP + "=" + port, so port 3999 ends in
     * "=3999". Serial needs a non-empty port name and a numeric speed and returns the port name
     * alone. Any missing or non-numeric part returns null.
     */
    public static String getPortConnectionString(EcrMainGuiImpl frame) {
        String portSettingString;
        // Compares, ignoring case, against the same "LAN / retea" entry the constructor selects
        // for tcp settings.
        if (((String) frame.portCombo.getSelectedItem()).equalsIgnoreCase("LAN / retea")) {
            if (StringUtils.isNotEmpty(frame.lanIpField.getText()) && StringUtils.isNumeric(frame.lanPortField.getText())) {
                portSettingString = "tcp=" + frame.lanIpField.getText() + "=" + frame.lanPortField.getText();
            } else {
                return null;
            }
        } else {
            if (StringUtils.isNotEmpty(frame.serialPortField.getText()) && StringUtils.isNumeric(frame.serialSpeedField.getText())) {
                portSettingString = frame.serialPortField.getText();
            } else {
                return null;
            }
        }
        return portSettingString;
    }

    /**
     * These static accessors take the instance as a parameter and return the live component.
     * Callers therefore read and change the same widgets shown in the window.
     */
    public static Component getDialogParent(EcrMainGuiImpl _self) {
        return _self.dialogParent;
    }

    public static JTextField getSerialSpeedField(EcrMainGuiImpl _self) {
        return _self.serialSpeedField;
    }

    public static JComboBox getEcrModelCombo(EcrMainGuiImpl _self) {
        return _self.ecrModelCombo;
    }

    public static JComboBox getSerialLibCombo(EcrMainGuiImpl _self) {
        return _self.serialLibCombo;
    }

    public static JTextField getNativeDirField(EcrMainGuiImpl _self) {
        return _self.nativeDirField;
    }

    public static JTextField getCharsetField(EcrMainGuiImpl _self) {
        return _self.charsetField;
    }

    public static JTextField getLogicNumberField(EcrMainGuiImpl _self) {
        return _self.logicNumberField;
    }

    public static JTextField getExtensionsField(EcrMainGuiImpl _self) {
        return _self.extensionsField;
    }

    public static JComboBox getPrevalidationCombo(EcrMainGuiImpl _self) {
        return _self.prevalidationCombo;
    }

    public static JComboBox getPriceTypeCombo(EcrMainGuiImpl _self) {
        return _self.priceTypeCombo;
    }

    public static JTextField getCmdFileField(EcrMainGuiImpl _self) {
        return _self.cmdFileField;
    }

    public static JTextField getAnswerFileField(EcrMainGuiImpl _self) {
        return _self.answerFileField;
    }

    public static JTextField getAnswerDirField(EcrMainGuiImpl _self) {
        return _self.answerDirField;
    }

    public static JTextField getAnswerFileNameField(EcrMainGuiImpl _self) {
        return _self.answerFileNameField;
    }

    public static JTextField getMoveDirField(EcrMainGuiImpl _self) {
        return _self.moveDirField;
    }

    public static JTextField getTimeFormatField(EcrMainGuiImpl _self) {
        return _self.timeFormatField;
    }

    public static JTextField getDateFormatField(EcrMainGuiImpl _self) {
        return _self.dateFormatField;
    }

    public static JTextField getPaymentRemapField(EcrMainGuiImpl _self) {
        return _self.paymentRemapField;
    }

    public static JCheckBox getAnswerInSameFileBox(EcrMainGuiImpl _self) {
        return _self.answerInSameFileBox;
    }

    public static JTextField getTvaRemapField(EcrMainGuiImpl _self) {
        return _self.tvaRemapField;
    }

    public static JComboBox getSyntaxCombo(EcrMainGuiImpl _self) {
        return _self.syntaxCombo;
    }

    /**
     * Returns the model read from the properties during construction, not the combo's current
     * selection.
     */
    public static EcrType getEcrType(EcrMainGuiImpl _self) {
        return _self.ecrType;
    }

    public static JComboBox getPortCombo(EcrMainGuiImpl _self) {
        return _self.portCombo;
    }

    /**
     * Switches the communication fields between LAN and serial. The serial port field can be
     * enabled but read-only: serialPortEditable alone decides whether it accepts typing and gets
     * focus. Entering LAN mode focuses the IP field and fills an empty port with 3999, the same
     * default the constructor uses.
     */
    public static void setLanModeEnabled(EcrMainGuiImpl _self, boolean lanMode, boolean serialPortEditable) {
        _self.lanIpField.setEnabled(lanMode);
        _self.lanPortField.setEnabled(lanMode);
        _self.serialPortField.setEnabled(!lanMode);
        _self.serialPortField.setEditable(serialPortEditable);
        _self.serialSpeedField.setEnabled(!lanMode);
        _self.serialSpeedField.setEditable(!lanMode);
        _self.serialLibCombo.setEnabled(!lanMode);
        if (lanMode) {
            _self.lanIpField.requestFocus();
            if (!StringUtils.isNotEmpty(_self.lanPortField.getText())) {
                _self.lanPortField.setText("3999");
            }
        } else {
            if (serialPortEditable) {
                _self.serialPortField.requestFocus();
            }
        }
    }

    public static JTextField getSerialPortField(EcrMainGuiImpl _self) {
        return _self.serialPortField;
    }

    /**
     * true disables the separate move and answer settings, false enables them, as during
     * construction.
     */
    public static void setAnswerInSameFile(EcrMainGuiImpl _self, boolean sameFile) {
        _self.setResidentFieldsEnabled(sameFile);
    }

    /**
     * Empties logText as well as the pane, so the next logDeviceEvent starts a fresh log instead
     * of bringing back older lines.
     */
    public static void clearLog(EcrMainGuiImpl _self) {
        _self.logText = "";
        _self.logPane.setText("<html>" + _self.logText + "</html>");
    }

    /**
     * Public entry to promptZRange: null after bad input, and -1 bounds after cancel or a blank
     * answer.
     */
    public static Map promptZRangeMap(Component parent) {
        return promptZRange(parent);
    }

    /**
     * Applies the same two checks as exportXmlReport: model support, then the
     * periodicReportsEnabled feature. Only then does the parameter map go to the driver's
     * printPeriodicReport; no upload or folder entries are added.
     */
    public static void runPeriodicReport(EcrMainGuiImpl _self, Map params) {
        if (AppState.getInstance().ecrType.isSupportsPeriodicReports()) {
            if (LicenseManager.getInstance().hasFeature(FeatureFlag.periodicReportsEnabled)) {
                AppState.getInstance().driver.printPeriodicReport(params);
            } else {
                String kind = MessageKind.ERROR;
                String message = "Nu aveti acces la aceasta functie. Achizitionati un pachet superior";
                Dialogs.showErrorMessage(_self.dialogParent, message, kind);
            }
        } else {
            String kind = MessageKind.ERROR;
            String message = "Functie nesuportata de acest model de casa de marcat";
            Dialogs.showErrorMessage(_self.dialogParent, message, kind);
        }
    }

    /**
     * Public entry to readDateRange; null means an error dialog has already been shown.
     */
    public static Map promptDateRange(Component parent) {
        return readDateRange(parent);
    }

    public static void runXmlReport(EcrMainGuiImpl _self, Map parameters) {
        _self.exportXmlReport(parameters);
    }

    /**
     * Public entry to readDate; null means the text was rejected or could not be parsed.
     */
    public static Date promptDate(Component parent) {
        return readDate(parent);
    }

    /**
     * Asks for a month and exports it as an XML report from its first day to the end of its last
     * day. Months after the current one are refused. The current month needs an extra confirmation
     * because it is not yet finished.
     */
    public static void runMonthlyExport(EcrMainGuiImpl _self, Component parent) {
        Date dateObject = new Date();
        Date currentMonth = DateUtils.startOfMonth(DateUtils.startOfDay(dateObject));
        // until the 25th the previous month is offered by default
        if (DateUtils.dayOfMonth(dateObject) <= 25) {
            // On the 10th the proposed month is last month. On the 26th it is this month, which
            // then leads to the unfinished-month question.
            dateObject = DateUtils.addMonths(dateObject, -1);
        }

        String dateMessage = "Alegeti luna pentru export, CU ATENTIE ! ";
        String dateString = DateFormats.monthFormat.format(dateObject);
        dateString = JOptionPane.showInputDialog(parent, dateMessage, dateString);
        boolean dateValid = StringUtils.isValidDate(dateString, DateFormats.monthFormat);
        if (dateValid) {
            try {
                // If parsing fails after isValidDate passed, dateObject keeps the proposed month,
                // and that month goes through the checks below.
                dateObject = DateFormats.monthFormat.parse(dateString);
            } catch (ParseException e) {
            }
        } else {
            String message = "Format de data incorect";
            Dialogs.showErrorMessage(parent, message, MessageKind.ERROR);
            return;
        }
        // Both dates are normalised to midnight on the first of the month, so after and equals
        // compare months, not days.
        Date dateExport = DateUtils.startOfMonth(DateUtils.startOfDay(dateObject));
        boolean isGreater = dateExport.after(currentMonth);
        if (isGreater) {
            String message = "ATENTIE: Nu puteti raporta o luna viitoare !!";
            Dialogs.showErrorMessage(parent, message, MessageKind.ATTENTION);
            return;
        }
        if (dateExport.equals(currentMonth)) {
            boolean confirmUnfinished = Dialogs.askYesNo(parent, "ATENTIE: Raportati o luna neincheiata !\nDaca veti avea alte Z-uri dupa acest export, trebuie sa exportati din nou altfel veti avea un export incomplet !! Continuam ?", MessageKind.ATTENTION);
            if (!confirmUnfinished) {
                return;
            }
        }
        // One month on from the first, minus one day, at end of day: for a 31-day month the range
        // ends on the 31st at end of day.
        Date dateTo = DateUtils.endOfDay(Dialogs.addDays(DateUtils.addMonths(dateExport, 1), -1));
        // Uses the same keys as readDateRange, so exportXmlReport treats a monthly export like a
        // date-range export.
        Map params = new Hashtable();
        params.put("date_start", dateExport);
        params.put("date_stop", dateTo);
        _self.exportXmlReport(params);
    }

}
