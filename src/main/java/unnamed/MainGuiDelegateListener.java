/*
 * Action listener that hands every event to EcrMainGuiImpl.confirmAndClose for the stored gui and
 * ignores the event itself.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class MainGuiDelegateListener implements ActionListener {

    private EcrMainGuiImpl gui;

    public MainGuiDelegateListener(EcrMainGuiImpl gui) {
        this.gui = gui;
    }

    public final void actionPerformed(ActionEvent e) {
        EcrMainGuiImpl.confirmAndClose(gui);
    }
}
