/*
 * Connects a Swing action to EcrMainGuiImpl.confirmAndClose for the main window given at
 * construction.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class QuitListener
        implements ActionListener {

    private EcrMainGuiImpl gui;

    public QuitListener(EcrMainGuiImpl gui) {
        this.gui = gui;
    }


    @Override
    public final void actionPerformed(ActionEvent e) {
        // Delegates entirely to confirmAndClose; nothing else happens here.
        EcrMainGuiImpl.confirmAndClose(this.gui);
    }

}
