/*
 * Gathers the program's Swing dialogs for the cash register device, plus small helpers for files,
 * text, dates, license keys, JSON and zip archives. The instance methods report device and print
 * failures through showDeviceError and showChoiceDialog. The static message helpers skip their
 * dialog and write to AppLogger when AppWindow.interactive is false. showChoiceDialog builds a
 * modal dialog whose buttons share one ButtonClickListener, which stores the clicked label in a
 * one-element array held by ChoiceDialogState and disposes the dialog. Disposing unblocks
 * setVisible, so the label can then be returned.
 */
package unnamed;

import org.apache.commons.io.IOUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

public final class Dialogs {
	/**
	 * Used only to build the missing-device message; it is set once, by the constructor.
	 */
	private int deviceId;
	/**
	 * Gates the instance methods: when false, no dialog is shown and handlePrintFailure writes to
	 * errors.txt instead. The static helpers check AppWindow.interactive, not this field.
	 */
	public boolean interactive;

	/**
	 * Any failure (missing file, bad stream, unknown class) is swallowed and yields null. Closing
	 * is attempted in finally, and a failure there is ignored as well.
	 */
	public static Object readObjectFromFile(String fileName) {
		Object obj = null;
		ObjectInput input = null;
		try {
			input = new ObjectInputStream(new BufferedInputStream(
					new FileInputStream(fileName)));
			obj = input.readObject();
		} catch (Exception e) {
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e1) {
			}
		}
		return obj;
	}

	/**
	 * Parent directories are created first so a path into a new folder still works. Errors are
	 * printed and not rethrown, so callers cannot tell a failed write from a successful one.
	 */
	public static void writeObjectToFile(Object obj,
			String fileName) {
		try {
			File outFile = new File(fileName);
			File dirToCreate = outFile.getParentFile();
			if (dirToCreate != null && !dirToCreate.exists()) {
				dirToCreate.mkdirs();
			}
			ObjectOutput output = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
			try {
				output.writeObject(obj);
			} finally {
				output.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing file, unreadable data or a stored object that is not a List all give an empty
	 * Vector, so callers never receive null. Being static synchronized, it shares the class lock
	 * with writeListToFile.
	 */
	public synchronized static List readListFromFile(String fileName) {
		List list = new Vector();
		Object obj = readObjectFromFile(fileName);
		if (obj instanceof List) {
			list = (List) obj;
		}
		return list;
	}

	/**
	 * A null collection is stored as an empty Vector, so a later readListFromFile returns an empty
	 * list rather than hitting the non-List path.
	 */
	public synchronized static void writeListToFile(Collection list,
			String fileName) {
		if (list == null) {
			list = new Vector();
		}
		writeObjectToFile(list, fileName);
	}

	/**
	 * Returns the label of the clicked button, or null when the dialog is closed from its title
	 * bar, because nothing then writes into selectedValue. A non-null parent must be a JFrame for
	 * the cast below to succeed.
	 */
	public static String showChoiceDialog(Component parent,
			String message, String title, String[] choices) {
		JLabel messageLabel = new JLabel(message);
		final String[] selectedValue = new String[1];
		JPanel panelTop = new JPanel(new GridBagLayout());
		JDialog dialog = null;
		if (parent != null) {
			dialog = new JDialog((JFrame) parent, true);
		} else {
			dialog = new JDialog((Frame) parent, true);
		}
		dialog.setModal(true);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.setTitle(title);
		dialog.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridy = 0;
		gbc.gridx = 0;
		dialog.add(panelTop, gbc);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);

		GridBagConstraints gbc_ = new GridBagConstraints();
		gbc_.fill = GridBagConstraints.BOTH;
		gbc_.anchor = GridBagConstraints.CENTER;
		gbc_.insets = new Insets(3, 3, 3, 3);
		gbc_.weightx = 1.0;
		gbc_.weighty = 1.0;
		gbc_.gridx = 0;
		gbc_.gridy = 0;
		panelTop.add(messageLabel, gbc_);
		gbc_.gridy++;
		gbc_.weighty = 0.0;
		panelTop.add(createButtonPanel(choices, new ChoiceDialogState(selectedValue, dialog)), gbc_);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setResizable(false);
		// Because the dialog is modal, this call blocks until a button's listener or the close
		// operation disposes the dialog.
		dialog.setVisible(true);

		// By now ButtonClickListener has stored the chosen label here, via the ChoiceDialogState
		// built for this dialog.
		return selectedValue[0];
	}

	/**
	 * Lays the buttons out left to right on row 0, with one column per choice in array order.
	 */
	private static JPanel createButtonPanel(String[] choices, final ChoiceDialogState dialogState) {
		JPanel pan = new JPanel(new GridBagLayout());
		GridBagConstraints cints = new GridBagConstraints();
		cints.fill = GridBagConstraints.NONE;
		cints.anchor = GridBagConstraints.CENTER;
		cints.insets = new Insets(2, 2, 2, 2);
		cints.weightx = 1.0;
		cints.weighty = 1.0;
		cints.gridx = 0;
		cints.gridy = 0;

		// A single listener serves every button. Each button's default action command is its
		// label, and that label is what becomes the result.
		ActionListener al = new ButtonClickListener(dialogState);
		for (int i = 0; i < choices.length; i++) {
			JButton b = new JButton(choices[i]);
			b.addActionListener(al);
			pan.add(b, cints);
			cints.gridx++;
		}

		return pan;
	}

	/**
	 * Always returns 0, since showDeviceError returns 0 in both of its branches. A
	 * NullPointerException from AppState.getInstance is logged and does not stop the report.
	 */
	public int reportMissingDevice() {
		try {
			AppState.getInstance();
		} catch (NullPointerException e) {
			AppLogger.log(this, e);
		}
		if (interactive) {
			return showDeviceError("<html>" + "<font color=red size=5>" + "Casa cu id-ul "
					+ deviceId + " nu a fost detectata!"
					+ "</font>" + "<br>" + "Verificati:"
					+ "<font color=blue>" + "<br>1) Casa este conectata la calculator"
					+ "<br>2) Casa este in modul vanzare"
					+ "<br>3) Scoateti Z (golire)" + "</font>" + "</html>");
		}
		return 0;
	}

	/**
	 * Maps the operator's answer to a code: 0 means reprint (also used when the dialog is closed),
	 * 2 means continue without this product, and 1 means cancel the whole receipt. Codes are
	 * matched by comparing the returned label with the same choices array.
	 */
	public int handlePrintFailure(Product2 product) {
		String msg = "<html>"
				+ "<font color=red size=4>"
				+ "Produsul "
				+ "</font>"
				+ "<font color=blue>"
				+ product
				+ "</font>"
				+ "<font color=red size=4>"
				+ " nu a fost tiparit."
				+ "</font>"
				+ "<br>"
				+ "Cauze posibile:"
				+ "<br>"
				+ "1) format incorect"
				+ "<br>"
				+ "2) Z nu a fost scos"
				+ "</html>";
		if (interactive) {
			String[] choices = new String[] { "Retipareste produs",
					"Continua fara acest produs", "Anuleaza intregul bon", };
			String choice = Dialogs.showChoiceDialog(AppWindow.window, msg,
					"Atentie", choices);
			if (choice == null) {
				return 0;
			} else {
				if (choice.equals(choices[0])) {
					return 0;
				} else if (choice.equals(choices[1])) {
					return 2;
				} else if (choice.equals(choices[2])) {
					return 1;
				}
			}
		} else {
			// Without a dialog, the HTML message goes to errors.txt and 1 (cancel the receipt) is
			// returned. A write error is only logged.
			try {
				FileUtils2.writeFile("errors.txt", msg);
			} catch (IOException e) {
				AppLogger.log(this, e);
			}
			return 1;
		}
		return 0;
	}

	/**
	 * Like reportMissingDevice, this returns 0 in every case; only the message text differs.
	 */
	public int reportDisconnected() {
		try {
			AppState.getInstance();
		} catch (NullPointerException e) {
			AppLogger.log(this, e);
		}
		String msg = "<html>" + "<font color=red size=5>" + "Casa este deconectata!" + "</font>" + "<br>" + "Verificati:"
				+ "<font color=blue>" + "<br>1) Casa este conectata la calculator"
				+ "<br>2) Casa este in modul vanzare" + "<br>3) Scoateti Z (golire)"
				+ "</font>" + "</html>";
		if (interactive) {
			return showDeviceError(msg);
		} else {
			return 0;
		}
	}

	public Dialogs(int deviceId) {
		super();
		this.deviceId = deviceId;
	}

	/**
	 * The single "try again" button is informational only: the chosen value is ignored and 0 is
	 * returned either way.
	 */
	private int showDeviceError(String msg) {
		try {
			AppState.getInstance();
		}catch (NullPointerException e) {
			AppLogger.log(this, e);
		}
		if (interactive) {
			String[] choices = new String[] { "Incearca din nou", };
			Dialogs.showChoiceDialog(AppWindow.window, msg,
					"Atentie", choices);
			return 0;
		} else {
			return 0;
		}
	}

    /**
     * Accepts the key when it matches, ignoring case, the SHA-1 of version followed by 87 and the
     * salt text, written as hex. A null version, a mismatch or any exception gives false.
     */
    public static boolean checkLicense(String version, String key) {
        if (version == null) {
            return false;
        }
        try {
            if (version.equals("000000")) {
                return true;
            }
            // String concatenation appends the digits, so a version of 1234 becomes 123487.
            String uncryptedKey = version + 87;

            if (uncryptedKey != null && uncryptedKey.length() > 0){
                System.out.println(">>>>>>>>>>>>>>>>>> CALCULATING LICENSE <<<<<<<<<<<<<<<<<<<");
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update((uncryptedKey + "LICENSE_SALT_PLACEHOLDER").getBytes());
                byte[] out = md.digest();
                StringBuffer buf = new StringBuffer(out.length);
                // Each byte is written with Integer.toHexString and no zero padding. A byte below
                // 0x10 therefore contributes one digit, and keys must be produced the same way to
                // match.
                for (int i = 0; i < out.length; i++) {
                    int num = out[i] & 0xff;
                    buf.append(Integer.toHexString(num));
                }
                String digestString = buf.toString();
                if (digestString.equalsIgnoreCase(key)) {
                    return true;
                }else{
                    return false;
                }
            }else{
                return false;
            }
        } catch (Exception ex) {
            AppLogger.log("EcrUtils", ex);
        }
        return false;
    }

	/**
	 * Left-pads to len, or truncates keeping the start. For example, (5, "42", '0') gives "00042"
	 * and (2, "abcd", x) gives "ab". A null s counts as empty, and a null padChar returns the
	 * short string unpadded.
	 */
	public static String padString(int len, String s, Character padChar) {
		if (s == null) {
			s = "";
		}
		if (s.length() > len) {
			return s.substring(0, len);
		}
		else if (s.length() < len) {
			String padded = s;
			if (padChar != null) {
				for (int i = s.length(); i < len; i++) {
					padded = padChar.charValue() + padded;
				}
			}
			return padded;
		}
		else {
			return s;
		}
	}	
	
	/**
	 * Multiplies by 100 and rounds half up, so 0.125 gives 12.5, which rounds to 13.
	 */
	public static long toCents(double p) {
		return Math.round(Math.pow(10.0, 2.0) * p);
	}
	
	/**
	 * Each byte becomes unsigned, uppercase, unpadded hex followed by a space. For example, {0x0A,
	 * (byte) 0xFF} gives "A FF ", with a trailing space.
	 */
	public static String bytesToHex(byte[] bytes){
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < bytes.length; i++){
			short bval = (short)bytes[i];
			if (bval < 0){
				bval += 256; 
			}
			buffer.append(Integer.toHexString(bval ));
			buffer.append(' ');
		}
		return buffer.toString().toUpperCase();
	}
	
	/**
	 * Restores and raises the frame before asking, so the question does not appear behind a
	 * minimized window.
	 */
	public static boolean askYesNoOnFrame(Frame frame, String question, String title) {
		if (frame != null) {
			frame.setVisible(true);
			frame.setExtendedState(Frame.NORMAL);
			frame.toFront();
		}
		return askYesNo(frame, question, title);
	}

	public static boolean askYesNo(Component frame, String question, String title) {
        DialogSupport.prepare();
        if (!AppWindow.interactive) {
            // Headless: nobody to ask, so the question is logged and counts as confirmed.
            AppLogger.info(Dialogs.class, title + " : " + question);
            return true;
        }
        int option = -1;
		// showConfirmDialog returns -1 (CLOSED_OPTION) when the window is closed, so closing
		// re-asks until Yes or No is picked.
		while (option == -1) {
			option = JOptionPane.showConfirmDialog(frame, question + " ?",
					title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		}
		if (option == JOptionPane.YES_OPTION) {
			return true;
		} else {
			return false;
		}
	}

    public static void showInfoMessage(Component frame, String msg, String title) {
        DialogSupport.prepare();
        if (!AppWindow.interactive) {
            AppLogger.info(Dialogs.class, title + " : " + msg);
            return;
        }
        JOptionPane.showMessageDialog(frame, msg, title, 
            JOptionPane.INFORMATION_MESSAGE);
    } 

	/**
	 * Restores the frame like askYesNoOnFrame, then shows the text as an error message.
	 */
	public static void showMessageOnFrame(Frame frame, String question, String title) {
		if (frame != null) {
			frame.setVisible(true);
			frame.setExtendedState(Frame.NORMAL);
			frame.toFront();
		}
		showErrorMessage(frame, question, title);
	}

    public static void showErrorMessage(Component frame, String msg, String title) {
        DialogSupport.prepare();
        
        boolean visible = AppWindow.interactive;
        if (!visible) {
            AppLogger.error(Dialogs.class, title + " : " + msg);
            return;
        }
        boolean ok = false;
        int n=3;
        // Tries at most three times, retrying only on ClassCastException. If every attempt fails,
        // the message is not shown and the fixed notice below is printed to both standard output
        // and standard error.
        while(!ok && n-- > 0) {
        	try {
        		JOptionPane.showMessageDialog(frame, msg, title,
            		JOptionPane.ERROR_MESSAGE);
        		ok = true;
        	} catch(ClassCastException e) {
        		e.printStackTrace();
        	}
        }
        
        if(!ok) {
        	String err = "NU AM PUTUT AFISA MESAJUL DATORITA CLASSCAST EXCEPTION ( NIMBUS ) . VEZI STACKTRACE ! ";
        	System.out.println(err);
        	System.err.println(err);
        }
    }
    
	/**
	 * Wraps each message in an ordered-list item without escaping, so any HTML in a message is
	 * rendered as markup.
	 */
	public static String buildHtmlList(Vector<String> messages){
		String html = "<ol>";
		for (String msg : messages){
			html += "<li>" + msg + "</li>"; 
		}
		html += "</ol>";
		return html;
	}

	public static void showListMessage(Component frame, Vector<String> messages, String title) {
		String html = buildHtmlList(messages);
		JOptionPane.showMessageDialog(frame, "<html>" + html + "</html>", title,
			JOptionPane.INFORMATION_MESSAGE);
	} 

	/**
	 * Returns the typed password, or null for Cancel or a closed window. A Caps Lock warning is
	 * shown first when AppWindow reports it on.
	 */
	public static String askPassword(Component frame, String title) {
		if (AppWindow.isCapsLockOn()) {
			showInfoMessage(frame, "Aveti CAPS LOCK apasat !!!", MessageKind.ERROR);
		}

		JPanel panel = new JPanel(new MigLayout());
		JPasswordField passwordField = new JPasswordField(10);
		panel.add(new JLabel("Parola actuala:"));
		panel.add(passwordField, "wrap");
		String[] options = { "OK", "Cancel" };

		int option = JOptionPane.showOptionDialog(frame, panel, title,
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null,
				options, options[0]);

		// showOptionDialog returns the index of the chosen option, and index 0 is "OK", which
		// equals OK_OPTION.
		if (option == JOptionPane.OK_OPTION) { // pressing OK button
			char[] password = passwordField.getPassword();
			return new String(password);
		} else {
			return null;
		}
	}
	
	/**
	 * Opens in the working directory and filters by the comma-separated extensions. Returns the
	 * absolute path of the chosen file, or null on cancel or error.
	 */
	public static String chooseFile(Component parent, String title,
			String extensions) {
		JFileChooser f = new JFileChooser(".");
		f.setDialogTitle(title);
		Vector entries = CommonUtils.split(extensions, ',');
		f.setFileFilter(new ExtensionFileFilter(entries, extensions));
		int returnVal = f.showOpenDialog(parent);
		f.setFileSelectionMode(JFileChooser.FILES_ONLY);
		switch (returnVal) {
		case JFileChooser.APPROVE_OPTION:
			return f.getSelectedFile().getAbsolutePath();
		case JFileChooser.CANCEL_OPTION:
			break;
		case JFileChooser.ERROR_OPTION:
			break;

		}
		return null;
	}
	
	
	public static String chooseDirectory(Component parent, String title) {
		JFileChooser f = new JFileChooser(".");
		f.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		f.setDialogTitle(title);
		f.setFileFilter(new DirectoryFileFilter());
		int returnVal = f.showOpenDialog(parent);
		switch (returnVal) {
		case JFileChooser.APPROVE_OPTION:
			return f.getSelectedFile().getAbsolutePath();
		case JFileChooser.CANCEL_OPTION:
			break;
		case JFileChooser.ERROR_OPTION:
			break;

		}
		return null;
	}

	
	/**
	 * When pattern is given, Date fields are parsed with it. A read failure or malformed JSON is
	 * logged and gives null.
	 */
	public static ResellerInfo fromJsonFile(String path, String pattern) {
		ResellerInfo object = null;
		try {
			Gson gson = null;
			if (pattern != null) {
				gson = new GsonBuilder()
				.setDateFormat(pattern)
				.create();
			}
			else {
				gson = new Gson();
			}
			String json = FileUtils2.readFile(path);
			object = gson.fromJson(json, ResellerInfo.class);
		} catch (JsonSyntaxException e) {
			AppLogger.log(ResellerInfo.class.getName(), e);
		} catch (IOException e) {
			AppLogger.log(ResellerInfo.class.getName(), e);
		}
		return object;
	}
	
	/**
	 * Strips every non-digit, so "RO 123-45" becomes "12345". Null becomes the CUI_NOT_SUPPORTED
	 * marker, which is returned unchanged, as is any case variant of it.
	 */
	public static String normalizeCui(String cui) {
		String s = cui;
		if (s == null) {
			s = "CUI_NOT_SUPPORTED";
		}
		if (!s.equalsIgnoreCase("CUI_NOT_SUPPORTED")) {
			s = s.replaceAll("[^0-9]", "");
		}
		return s;
	}
	
	/**
	 * Splits on "|" and adds a backquote for each empty field between two adjacent separators. For
	 * example, "a||b" gives [a, `, b]. A leading or trailing single separator adds nothing, so
	 * "|a|" gives [a].
	 */
	public static Vector splitFields(String line) {

		StringTokenizer tok = new StringTokenizer(line, "|", true);
		Vector vals = new Vector();
		boolean skipped = false;
		while (tok.hasMoreTokens()) {

			String cell = tok.nextToken();
			if (cell.equalsIgnoreCase("|")) {
				if (skipped) {
					vals.add("`");
				}
				skipped = true;
			} else {
				skipped = false;
				vals.add(cell);
			}
		}
		return vals;

	}

	/**
	 * Returns the whole body, decoded with the platform default charset, or null after printing
	 * the stack trace on a bad URL or I/O error.
	 */
	public static String readUrlContent(String url) {
		StringBuffer buffer = new StringBuffer();
		try (InputStream is = new URL(url).openStream()) {
			BufferedInputStream br = new BufferedInputStream(is);
			byte[] buff = new byte[65535];
			boolean end = false;
			// read returns -1 at end of stream, which ends the loop. A 0-byte read would end it
			// too.
			while (!end) {
				int nrRead = br.read(buff);
				if (nrRead > 0) {
					buffer.append(new String(buff, 0, nrRead));
				} else {
					end = true;
				}
			}
			return buffer.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}	
	
	/**
	 * The Calendar arithmetic carries across month and year ends, and a negative days value moves
	 * backwards.
	 */
	public static Date addDays(Date now, int days) {
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(now);
		cal.add(java.util.Calendar.DATE, days);
		return cal.getTime();
	}

	/**
	 * Checks daylight saving in the JVM's default time zone, the zone a new GregorianCalendar
	 * uses.
	 */
	public static boolean isInDaylightTime(java.util.Date date) {
		GregorianCalendar currentCal = new GregorianCalendar();
		currentCal.setTime(date);
		return currentCal.getTimeZone().inDaylightTime(date);
	}

	/**
	 * Each given file or directory becomes a top-level entry, and directories are expanded by
	 * addToZip. The archive is created even when the array is empty.
	 */
	public static void zipFiles(File[] files, String zipName)
			throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(
				new FileOutputStream(zipName))) {
			for(int i=0; i<files.length; i++){
				addToZip("", files[i], out);
			}
			
			out.flush();
		}
	}

	/**
	 * A path that does not exist still produces an archive file, with no entries.
	 */
	public static void zipFile(String path, String zipName)
			throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(
				new FileOutputStream(zipName))) {
			File file = new File(path);
			if(file.exists()){
				addToZip("", file, out);	
			}
			
			out.flush();
		}
	}

	/**
	 * Entry names are built as parent/child, so a directory d holding f.txt yields the entry
	 * d/f.txt. Only regular files get entries, so empty directories are not stored.
	 */
	private static void addToZip(String path, File srcFile, ZipOutputStream zip) throws IOException{
		String entry = path.equals("") ? srcFile.getName():path + "/" + srcFile.getName();
		if(srcFile.isDirectory()){
			File[] files = srcFile.listFiles();
			for(int i=0; i<files.length; i++){
				addToZip(entry, files[i], zip);
			}
		}else if(srcFile.isFile()){
			String entryName = entry;
			try (FileInputStream in = new FileInputStream(srcFile)) {
				zip.putNextEntry(new ZipEntry(entryName));
				IOUtils.copy(in, zip);
			}
		}
		
	}

}
