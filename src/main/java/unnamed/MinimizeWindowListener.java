/*
 * Hides the gui's main frame and sets it to iconified when an action fires. ShowMainWindowListener
 * reverses both steps.
 */
package unnamed;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class MinimizeWindowListener implements ActionListener {

    private EcrMainGuiImpl gui;

    public MinimizeWindowListener(EcrMainGuiImpl gui) {
        this.gui = gui;
    }

    public final void actionPerformed(ActionEvent e) {
        EcrMainGuiImpl.getMainFrame(gui).setVisible(false);
        EcrMainGuiImpl.getMainFrame(gui).setExtendedState(Frame.ICONIFIED);
    }
}
