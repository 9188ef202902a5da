/*
 * Lays out a GridBag form whose text fields, app combo, module list and expiry spinner also serve
 * as the ClientInfo getters that LicenseRequests.buildLicense reads when "Trimite cererea" is
 * pressed. Both buttons set resultLicense and then dispose the dialog given through setDialog; if
 * setDialog was never called, the window stays open. The caller reads getResultLicense once the
 * dialog has closed. The editable flag locks only the six text fields, not the app, modules or
 * date.
 */
package unnamed;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;

/**
 * The licence request form ("Cerere licenta"), filled from the current licence. Sending builds the
 * requested licence from what the form holds (LicenseRequests.buildLicense); the PC name comes from
 * the hdd id through the converter. The apps and modules lists are read from their URLs, plus the
 * current licence's app and modules; an active module is preselected, as is every module of the
 * current licence.
 */
public final class LicenseRequestDialog extends JPanel implements ClientInfo {

	private LicenseData oldLicense;
	private StringTransformer pcNameConverter;
	private JDialog dialog;
	private LicenseData resultLicense = null;

	private JTextField hddField = new JTextField(20);
	private JTextField cuiField = new JTextField(20);
	private JTextField companyField = new JTextField(20);
	private JTextField brandField = new JTextField(20);
	private JTextField emailField = new JTextField(20);
	private JTextField phoneField = new JTextField(20);
	private JComboBox<NamedItem> appCombo = new JComboBox<NamedItem>();
	private JList<NamedItem> moduleList;
	private JSpinner expirySpinner;

	public LicenseRequestDialog(LicenseData oldLicense, String appsUrl, String modulesUrl, StringTransformer pcNameConverter,
			int days, boolean editable) {
		this.oldLicense = oldLicense;
		this.pcNameConverter = pcNameConverter;
		// With no old licence common stays null, and cui, company and brand start empty.
		Map<String, String> common = oldLicense == null ? null : oldLicense.getCommonAttr();
		// appValue reads the Licenta_App group of the old licence, with text() turning a missing
		// value into "".
		hddField.setText(appValue(AttributeKey.hdd_id));
		cuiField.setText(common == null ? "" : text(common.get(CommonAttribute.cui.name())));
		companyField.setText(common == null ? "" : text(common.get(CommonAttribute.societate.name())));
		brandField.setText(common == null ? "" : text(common.get(CommonAttribute.brand.name())));
		emailField.setText(contact(ContactType.Email));
		phoneField.setText(contact(ContactType.Tel));
		for (JTextField field : new JTextField[] { hddField, cuiField, companyField, brandField, emailField, phoneField }) {
			field.setEditable(editable);
		}

		Vector<NamedItem> apps = LicenseRequests.parseLinesFromUrl(appsUrl);
		NamedItem current = new NamedItem();
		current.name = appValue(AttributeKey.tip_aplicatie);
		if (current.name.length() > 0 && !apps.contains(current)) {
			apps.add(0, current);
		}
		for (NamedItem app : apps) {
			appCombo.addItem(app);
		}
		// indexOf finds current either in the URL list or at index 0 where it was inserted, so the
		// combo selects an element it actually holds.
		if (current.name.length() > 0) {
			appCombo.setSelectedItem(apps.get(apps.indexOf(current)));
		}

		Vector<NamedItem> modules = LicenseRequests.parseLinesFromUrl(modulesUrl);
		Vector<String> oldModules = licenseModules();
		// Old modules absent from the URL list are appended at the end; a null name is skipped
		// here but still counts in oldModules.
		for (String name : oldModules) {
			NamedItem module = new NamedItem();
			module.name = name;
			if (name != null && !modules.contains(module)) {
				modules.add(module);
			}
		}
		moduleList = new JList<NamedItem>(modules);
		// addSelectionInterval adds to the selection instead of replacing it: with modules A
		// (active), B, C and an old licence listing C, rows 0 and 2 start selected.
		for (int i = 0; i < modules.size(); i++) {
			if (modules.get(i).active || oldModules.contains(modules.get(i).name)) {
				moduleList.addSelectionInterval(i, i);
			}
		}

		// The default expiry is today plus days; null bounds leave the date unlimited, and the
		// arrows step one day at a time.
		expirySpinner = new JSpinner(new SpinnerDateModel(Dialogs.addDays(new Date(), days), null, null, java.util.Calendar.DAY_OF_MONTH));
		expirySpinner.setEditor(new JSpinner.DateEditor(expirySpinner, "yyyy-MM-dd"));

		JButton send = new JButton("Trimite cererea");
		// buildLicense gets this panel as its ClientInfo, so it reads the form's values at the
		// moment of the click.
		send.addActionListener(e -> {
			resultLicense = LicenseRequests.buildLicense(this, this.pcNameConverter);
			close();
		});
		JButton cancel = new JButton("Renunta");
		// Clearing the result here makes a cancel after an earlier send still report null.
		cancel.addActionListener(e -> {
			resultLicense = null;
			close();
		});

		setLayout(new GridBagLayout());
		// Each addRow returns the next free row; the buttons go last, so its return value is
		// dropped.
		int row = 0;
		row = addRow(row, "Serie casa (hdd id)", hddField);
		row = addRow(row, "CUI", cuiField);
		row = addRow(row, "Societate", companyField);
		row = addRow(row, "Brand", brandField);
		row = addRow(row, "Email", emailField);
		row = addRow(row, "Telefon", phoneField);
		row = addRow(row, "Aplicatie", appCombo);
		row = addRow(row, "Module", new JScrollPane(moduleList));
		row = addRow(row, "Data expirare", expirySpinner);
		JPanel buttons = new JPanel();
		buttons.add(send);
		buttons.add(cancel);
		addRow(row, "", buttons);
	}

	/**
	 * The label sits west in column 0; the component in column 1 takes all extra width and
	 * stretches horizontally.
	 */
	private int addRow(int row, String label, JComponent component) {
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 4, 2, 4);
		c.gridy = row;
		c.gridx = 0;
		c.anchor = GridBagConstraints.WEST;
		add(new JLabel(label), c);
		c.gridx = 1;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(component, c);
		return row + 1;
	}

	private void close() {
		if (dialog != null) {
			dialog.dispose();
		}
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	private String appValue(AttributeKey key) {
		return text(LicenseRequests.getAttributeValue(oldLicense, AttributeGroup.Licenta_App.name(), key.name()));
	}

	/**
	 * Null without an old licence or attribute map, and also when the group is missing from the
	 * map; callers treat null as no entries.
	 */
	private List<Map<String, String>> group(AttributeGroup group) {
		if (oldLicense == null || oldLicense.getAttributes() == null) {
			return null;
		}
		return oldLicense.getAttributes().get(group.name());
	}

	/**
	 * Returns the valoare of the first DateContact entry whose tip equals the enum name, e.g.
	 * "Email"; otherwise "".
	 */
	private String contact(ContactType type) {
		List<Map<String, String>> contacts = group(AttributeGroup.DateContact);
		if (contacts != null) {
			for (Map<String, String> contact : contacts) {
				if (type.name().equals(contact.get(ContactAttribute.tip.name()))) {
					return text(contact.get(ContactAttribute.valoare.name()));
				}
			}
		}
		return "";
	}

	/**
	 * A module entry without nume adds a null name to the result.
	 */
	private Vector<String> licenseModules() {
		Vector<String> names = new Vector<String>();
		List<Map<String, String>> modules = group(AttributeGroup.Licenta_Module);
		if (modules != null) {
			for (Map<String, String> module : modules) {
				names.add(module.get(ModuleAttribute.nume.name()));
			}
		}
		return names;
	}

	public final void setDialog(JDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * The requested licence, or null when the form was cancelled or closed.
	 */
	public final LicenseData getResultLicense() {
		return resultLicense;
	}

	public final String getHddId() {
		return hddField.getText().trim();
	}

	/**
	 * Taken unchanged from the old licence, so both this and getClientName are null when there is
	 * none.
	 */
	public final String getBdId() {
		return oldLicense == null ? null : oldLicense.getBdID();
	}

	public final String getClientName() {
		return oldLicense == null ? null : oldLicense.getClientName();
	}

	public final String getBrand() {
		return brandField.getText().trim();
	}

	public final String getCompany() {
		return companyField.getText().trim();
	}

	public final String getCui() {
		return cuiField.getText().trim();
	}

	/**
	 * An empty or non-numeric sequence attribute makes parseInt throw, and the request then
	 * carries 0.
	 */
	public final int getSequence() {
		try {
			return Integer.parseInt(appValue(AttributeKey.sequence));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public final Date getExpiryDate() {
		return (Date) expirySpinner.getValue();
	}

	public final String getMainVersion() {
		return appValue(AttributeKey.main_version);
	}

	/**
	 * The selection is null only when the combo holds no apps, which gives an empty type.
	 */
	public final String getAppType() {
		NamedItem app = (NamedItem) appCombo.getSelectedItem();
		return app == null ? "" : app.name;
	}

	/**
	 * Names come in list order, since getSelectedValuesList returns items by increasing index.
	 */
	public final Vector<String> getModules() {
		Vector<String> names = new Vector<String>();
		for (NamedItem module : moduleList.getSelectedValuesList()) {
			names.add(module.name);
		}
		return names;
	}

	public final String getEmail() {
		return emailField.getText().trim();
	}

	public final String getPhone() {
		return phoneField.getText().trim();
	}
}
