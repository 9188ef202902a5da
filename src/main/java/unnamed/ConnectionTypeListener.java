/*
 * Keeps the connection inputs in step with the port combo. The LAN entry turns on LAN mode, and
 * the manual entry turns on manual serial port entry. Any other entry is taken as a port name and
 * copied into the serial port field.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ro.ixsanix.ecr.EcrMainGuiImpl;

/**
 * Manual vs preset list of serial ports listener.
 */
public final class ConnectionTypeListener implements ActionListener {

    private EcrMainGuiImpl gui;

    public ConnectionTypeListener(EcrMainGuiImpl gui) {
        this.gui = gui;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        String _selectedPort = (String) EcrMainGuiImpl.getPortCombo(this.gui).getSelectedItem();
        if (_selectedPort.equalsIgnoreCase("LAN / retea")) {
            EcrMainGuiImpl.setLanModeEnabled(this.gui, true, false);
        } else if (_selectedPort.equalsIgnoreCase("Alt port serial / manual")) {
            EcrMainGuiImpl.setLanModeEnabled(this.gui, false, true);
            // This sets the field to empty only when it is already blank, so a port the user typed
            // earlier is kept.
            if (!StringUtils.isNotBlank(EcrMainGuiImpl.getSerialPortField(this.gui).getText())) {
                EcrMainGuiImpl.getSerialPortField(this.gui).setText("");
            }
        } else {
            EcrMainGuiImpl.setLanModeEnabled(this.gui, false, false);
            EcrMainGuiImpl.getSerialPortField(this.gui).setText(_selectedPort);
        }

    }

}
