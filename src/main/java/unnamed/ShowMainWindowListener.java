/*
 * Makes the gui's main frame visible again and sets its state to normal, undoing the hide and
 * iconify done by MinimizeWindowListener.
 */
package unnamed;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class ShowMainWindowListener implements ActionListener {

    private EcrMainGuiImpl gui;

    public ShowMainWindowListener(EcrMainGuiImpl gui) {
        this.gui = gui;
    }

    public final void actionPerformed(ActionEvent e) {
        EcrMainGuiImpl.getMainFrame(gui).setVisible(true);
        EcrMainGuiImpl.getMainFrame(gui).setExtendedState(Frame.NORMAL);
    }

}
