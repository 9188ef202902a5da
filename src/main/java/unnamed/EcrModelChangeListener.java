/*
 * On a model combo action, queues a SerialLibraryUpdateTask on the Swing event thread. The task
 * reaches the GUI through this listener's gui field.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class EcrModelChangeListener implements ActionListener {

    final EcrMainGuiImpl gui;

    public EcrModelChangeListener(EcrMainGuiImpl gui) {
        this.gui = gui;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        SwingUtilities.invokeLater(new SerialLibraryUpdateTask(this));
    }

}
