/*
 * Asks for an XML file name, with a prefilled relative path as the default, and runs runXmlReport
 * with a map whose only key is filename. Unlike the range listeners, it has no license check and
 * no confirmation.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JOptionPane;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class XmlFileNameListener implements ActionListener {

    private Component parent;
    private EcrMainGuiImpl gui;

    public XmlFileNameListener(EcrMainGuiImpl gui, Component parent) {
        this.gui = gui;
        this.parent = parent;
    }

    public final void actionPerformed(ActionEvent e) {
        // Cancelling gives null, and then no report runs.
        String filename = JOptionPane.showInputDialog(parent, "Nume fisier", "XML/1018/Z0006_1538729688.xml");
        // An empty name is not null, so it still runs a report with an empty filename.
        if (filename == null) {
            return;
        }
        Hashtable<String, String> result = new Hashtable<>();
        result.put("filename", filename);
        EcrMainGuiImpl.runXmlReport(gui, result);
    }
}
