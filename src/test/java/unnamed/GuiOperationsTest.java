/*
 * Fires the main window's action listeners directly and checks which driver hooks they reach, in
 * which order and with which arguments. Before each test, device() puts a new AppState with a
 * fresh Recorder in place, and licensed() has already added the needed licence features once for
 * the whole class. gui() fills by reflection only the window fields that the listeners read. A
 * dialog test first calls answer, which starts a background thread that fills and presses the
 * option panes the listener then shows. Jobs that end the process run in a child JVM through
 * process and main, and are judged by the config file they leave behind.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.ixsanix.ecr.EcrMainGui;
import ro.ixsanix.ecr.EcrMainGuiImpl;
import sun.misc.Unsafe;

/**
 * The buttons of the main window fire their listeners against a window object made without its
 * constructor (which needs the reseller key) and a driver that records the hook each one calls.
 * Yes/no questions count as confirmed while AppWindow is not interactive; input and password
 * prompts are answered on the display (those tests need one, e.g. xvfb-run).
 */
class GuiOperationsTest {

	/** The driver stand-in: records each hook with its argument. */
	static final class Recorder extends EcrHandler {
		/**
		 * Hooks are recorded in call order; tagged lists keep the three map-taking reports apart,
		 * and dates are stored formatted so they compare as strings.
		 */
		final List<Object> calls = new ArrayList<>();
		@Override public void printXReport() { calls.add("X"); }
		@Override public void printZReport() { calls.add("Z"); }
		@Override public void moveCash(double amount) { calls.add(amount); }
		@Override public void exportXmlReport(Map map) { calls.add(map); }
		@Override public void printPeriodicReport(Map map) { calls.add(List.of("B", map)); }
		@Override public void printJournal(Map map) { calls.add(List.of("C", map)); }
		@Override public void printReceiptCopy(Map map) { calls.add(List.of("D", map)); }
		@Override public void setDateTime(Date date) { calls.add(DateFormats.dateTimeFormat.format(date)); }
	}

	private Recorder driver;

	@SuppressWarnings("unchecked")
	private static List<FeatureFlag> features() throws Exception {
		// Returns the manager's live private list, so adding or removing a flag here changes
		// hasFeature for every test in the JVM.
		Field f = LicenseManager.class.getDeclaredField("features");
		f.setAccessible(true);
		return (List<FeatureFlag>) f.get(LicenseManager.getInstance());
	}

	@BeforeAll
	static void licensed() throws Exception {
		// Added once for the class; a test that removes a flag must put it back.
		features().addAll(List.of(FeatureFlag.xzReportsEnabled, FeatureFlag.incarcaCasaEnabled, FeatureFlag.printCodFiscalEnabled,
				FeatureFlag.periodicReportsEnabled, FeatureFlag.xmlReportsEnabled, FeatureFlag.setareDataByUserEnabled));
	}

	@BeforeEach
	void device() {
		// A fresh state for each test, so a value such as userFiscalCode does not carry over
		// between tests.
		AppState state = AppState.createInstance(new String[0]);
		state.ecrType = EcrType.Datecs_NOI_2018_DP_25;
		state.driver = driver = new Recorder();
	}

	private static void set(Object o, String name, Object value) throws Exception {
		// Looks only at fields declared on EcrMainGuiImpl itself, not on its superclasses.
		Field f = EcrMainGuiImpl.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** The window object with its text fields, combos and the given settings ("key=value"). */
	static EcrMainGuiImpl gui(String... settings) throws Exception {
		Field u = Unsafe.class.getDeclaredField("theUnsafe");
		u.setAccessible(true);
		// allocateInstance runs neither the constructor nor the field initialisers, so every field
		// stays null until it is set below.
		EcrMainGuiImpl gui = (EcrMainGuiImpl) ((Unsafe) u.get(null)).allocateInstance(EcrMainGuiImpl.class);
		// Every declared JTextField gets an empty field, so listeners that read text never meet
		// null.
		for (Field f : EcrMainGuiImpl.class.getDeclaredFields()) {
			if (f.getType() == JTextField.class) {
				set(gui, f.getName(), new JTextField());
			}
		}
		set(gui, "answerInSameFileBox", new JCheckBox());
		set(gui, "logPane", new JTextPane());
		set(gui, "logText", "");
		set(gui, "portCombo", new JComboBox<>(new String[] { "LAN / retea" }));
		set(gui, "ecrModelCombo", new JComboBox<>(EcrType.values()));
		set(gui, "serialLibCombo", new JComboBox<>(SerialLibType.values()));
		set(gui, "prevalidationCombo", new JComboBox<>(PrevalidationType.values()));
		set(gui, "priceTypeCombo", new JComboBox<>(PriceType.values()));
		set(gui, "syntaxCombo", new JComboBox<>(SyntaxType.values()));
		gui.properties = new Properties();
		// The stored hash is that of "vendor", the password that the date test types into its
		// prompt.
		gui.properties.setProperty(ConfigKey.hashedPassword.name(), LicenseManager.sha1("vendor"));
		for (String s : settings) {
			// Splits at the first '=', so "easyAnafUploadUrl=" sets an empty value and any later
			// '=' stays in the value.
			gui.properties.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		}
		return gui;
	}

	private static <T> T find(Component c, Class<T> type) {
		// Depth-first in component order, testing c itself first; returns the first match or null.
		if (type.isInstance(c)) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Only one answering thread is live at a time; a new answer call interrupts the one before it.
	 */
	private static Thread answering;

	/**
	 * Answers the next option panes in turn, as pairs (text or list item, pressed option): the
	 * text goes into the pane's list, password field or input field.
	 */
	static void answer(Object... answers) {
		// Stops an answerer left over from an earlier test so that it cannot press this test's
		// panes.
		if (answering != null) {
			answering.interrupt();
		}
		answering = new Thread(() -> {
			// One-element arrays let the code run on the event thread update state that the
			// polling loop reads.
			JOptionPane[] pane = { null };
			try {
				// Answers must come in pairs, and each pair is spent on exactly one pane, waiting
				// until that pane has closed.
				for (int i = 0; i < answers.length; i += 2) {
					Object text = answers[i], option = answers[i + 1];
					pane[0] = null;
					boolean[] closed = { false };
					while (!closed[0]) {
						Thread.sleep(100);
						// Swing components are read and changed only on the event dispatch thread,
						// through invokeAndWait.
						SwingUtilities.invokeAndWait(() -> {
							if (pane[0] == null) {
								// found on one poll, answered from the next: showing it resets its value
								for (Window w : Window.getWindows()) {
									JOptionPane p = w.isShowing() ? find(w, JOptionPane.class) : null;
									// Only a showing pane that has not been answered yet is taken;
									// if several match, the last one in window order wins, because
									// the loop does not stop early.
									if (p != null && p.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
										pane[0] = p;
									}
								}
							} else if (!pane[0].isShowing()) {
								closed[0] = true;
							} else if (pane[0].getValue() == JOptionPane.UNINITIALIZED_VALUE) {
								JList<?> list = find(pane[0], JList.class);
								JPasswordField password = find(pane[0], JPasswordField.class);
								// A list takes the answer first, then a password field, then the
								// pane's own input field.
								if (list != null) {
									list.setSelectedValue(text, true);
								} else if (password != null) {
									password.setText((String) text);
								} else if (pane[0].getWantsInput()) {
									pane[0].setInputValue(text);
								}
								// The option must equal one that the pane accepts: an int constant
								// for standard panes, or a label such as "OK" for the password
								// prompt.
								pane[0].setValue(option);
							}
						});
					}
				}
			} catch (Exception e) {
				// interrupted by the next test's answers
			}
		});
		// Daemon, so a waiting answerer never keeps the test JVM or the child process alive.
		answering.setDaemon(true);
		answering.start();
	}

	@Test
	void trayIconImageIsThereForADesktopWithATray() throws Exception {
		// the window reads it when the system has a tray; a missing image stops the window opening
		assertNotNull(ImageIO.read(ClassLoader.getSystemResource("images/dever_logo_mic.png")));
	}

	@Test
	void xAndZReportsRunOnTheDevice() throws Exception {
		// Both password prompts are switched off, so the listeners call the driver without asking.
		EcrMainGuiImpl gui = gui("passwordForXReport=false", "passwordForZReport=false");
		new XReportListener(gui).actionPerformed(null);
		new ZReportListener(gui).actionPerformed(null);
		assertEquals(List.of("X", "Z"), driver.calls);
	}

	@Test
	void reportsWithoutTheLicenceFeatureDoNotReachTheDevice() throws Exception {
		// Restored in finally so later tests keep the feature even if this one fails.
		features().remove(FeatureFlag.xzReportsEnabled);
		try {
			new ZReportListener(gui("passwordForZReport=false")).actionPerformed(null);
		} finally {
			features().add(FeatureFlag.xzReportsEnabled);
		}
		assertEquals(List.of(), driver.calls);
	}

	@Test
	void cashInIsRoundedCashOutIsNegatedAndBothFieldsAreCleared() throws Exception {
		JTextField in = new JTextField("10.456"), out = new JTextField("3");
		new LoadCashListener(gui(), in, out, new ClearFieldsCallable(in, out)).actionPerformed(null);
		// 10.456 is rounded to 10.46, and the 3 taken out goes to moveCash as -3.0.
		assertEquals(List.of(10.46, -3.0), driver.calls);
		assertEquals("", in.getText() + out.getText());
	}

	@Test
	void fiscalCodeIsKeptForTheNextReceipt() throws Exception {
		JTextField code = new JTextField("RO123456");
		new SetFiscalCodeListener(gui(), code).actionPerformed(null);
		// The listener prefixes the code with "CUI " before storing it.
		assertEquals("CUI RO123456", AppState.getInstance().userFiscalCode);
		assertEquals("", code.getText());
	}

	@Test
	void periodicReportByZRangeIsASummaryPrint() throws Exception {
		// Skipped without a display, because the answerer needs real panes on screen.
		assumeFalse(GraphicsEnvironment.isHeadless());
		answer("2-4", JOptionPane.OK_OPTION);
		new PeriodicReportListener2(gui(), null).actionPerformed(null);
		// The range "2-4" becomes z_start 2 and z_stop 4.
		assertEquals(List.of(List.of("B", Map.of("tip_raport", ReportType2.SUMAR_PRINT, "z_start", 2, "z_stop", 4))), driver.calls);
	}

	@Test
	void journalPrintAndReceiptCopyAskForTheirNumbers() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The journal asks only for the Z number; the receipt copy asks for the Z number and then
		// the receipt number, hence three answers.
		answer("12", JOptionPane.OK_OPTION, "12", JOptionPane.OK_OPTION, "3", JOptionPane.OK_OPTION);
		new JournalReportListener(gui()).actionPerformed(null);
		new ReceiptCopyListener(gui()).actionPerformed(null);
		assertEquals(List.of(List.of("C", Map.of("NR_Z", 12)), List.of("D", Map.of("NR_Z", 12, "NR_BON", 3))), driver.calls);
	}

	@Test
	void monthlyExportCoversTheWholeChosenMonth() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		answer("02-2024", JOptionPane.OK_OPTION);
		new MonthlyExportListener(gui("easyAnafUploadUrl="), null).actionPerformed(null);
		Map<?, ?> params = (Map<?, ?>) driver.calls.get(0);
		assertEquals("01-02-24 00:00:00", DateFormats.dateTimeFormat.format(params.get("date_start")));
		// 2024 is a leap year, so February ends on the 29th at 23:59:59.
		assertEquals("29-02-24 23:59:59", DateFormats.dateTimeFormat.format(params.get("date_stop")));
		// An empty upload URL means no upload is requested.
		assertEquals("false", params.get("XML_REPORT_UPLOAD_REQUESTED"));
	}

	@Test
	void cancelAtTheExportsEmailPromptStartsNoExport() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// With an upload URL set, a second prompt follows; cancelling it must stop the export
		// before the driver is called.
		answer("02-2024", JOptionPane.OK_OPTION, null, JOptionPane.CANCEL_OPTION);
		new MonthlyExportListener(gui("easyAnafUploadUrl=http://127.0.0.1:1/upload"), null).actionPerformed(null);
		assertEquals(List.of(), driver.calls);
	}

	@Test
	void settingTheDateAsksThePasswordRunsZThenSetsTheDate() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The password matches the hash set in gui(), and the Z report runs before the date is
		// set.
		answer("vendor", "OK", "15-03-24 10:20:30", JOptionPane.OK_OPTION);
		new ConfigDateListener(gui(), null).actionPerformed(null);
		assertEquals(List.of("Z", "15-03-24 10:20:30"), driver.calls);
	}

	/** Runs a job that ends the process (it saves and exits) in its own process, in dir. */
	private static void process(Path dir, String job) throws Exception {
		Files.createDirectories(dir.resolve("conf"));
		// The child's working directory is dir, so the program's relative conf path resolves to
		// this file, which holds a TCP port of 1.
		Files.writeString(dir.resolve("conf/ecr.properties"), "ecrPort=tcp=127.0.0.1=1\n");
		// The same JVM and classpath run this class's main with the job name as its only argument.
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), GuiOperationsTest.class.getName(), job)
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		// If the child has not finished after 60 s it is killed, which makes the exit-code check
		// fail with the captured output as the message.
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		assertEquals(0, p.waitFor(), Files.readString(dir.resolve("out.txt")));
	}

	public static void main(String[] args) throws Exception {
		if (args[0].equals("save")) {
			// The password requirement is switched off through the key settingsPasswordlSRequired,
			// so saving asks nothing.
			EcrMainGuiImpl gui = gui("settingsPasswordlSRequired=false");
			set(gui, "lanIpField", new JTextField("127.0.0.1"));
			set(gui, "lanPortField", new JTextField("3999"));
			EcrMainGuiImpl.getSerialSpeedField(gui).setText("115200");
			EcrMainGuiImpl.getEcrModelCombo(gui).setSelectedItem(EcrType.Datecs_NOI_2018_WP_50);
			new SaveSettingsListener(gui).actionPerformed(null);
		} else {
			// The first pane picks the model; the next two are pressed OK with no text before the
			// real main starts.
			answer(EcrType.Datecs_NOI_2018_DP_25, JOptionPane.OK_OPTION, null, JOptionPane.OK_OPTION, null, JOptionPane.OK_OPTION);
			EcrMainGui.main(new String[0]);
		}
	}

	@Test
	void saveSettingsWritesTheConfigFile(@TempDir Path dir) throws Exception {
		process(dir, "save");
		String conf = Files.readString(dir.resolve("conf/ecr.properties"));
		assertTrue(conf.contains("ECR_TYPE=Datecs_NOI_2018_WP_50") && conf.contains("ecrPort=tcp\\=127.0.0.1\\=3999"), conf);
	}

	@Test
	void firstRunModelChooserWritesTheChosenModel(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		process(dir, "chooser");
		String conf = Files.readString(dir.resolve("conf/ecr.properties"));
		assertTrue(conf.contains("ECR_TYPE=Datecs_NOI_2018_DP_25") && conf.contains("ecrPort=tcp"), conf);
	}
}
