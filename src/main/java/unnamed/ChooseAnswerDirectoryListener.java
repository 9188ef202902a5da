/*
 * Lets the user pick a directory for answer files in a dialog anchored on the given panel. The
 * chosen path is written into the GUI's answer directory field.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class ChooseAnswerDirectoryListener
        implements ActionListener {

    private JPanel panel;
    private EcrMainGuiImpl gui;

    public ChooseAnswerDirectoryListener(EcrMainGuiImpl gui, JPanel panel) {
        this.gui = gui;
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        String _chosenDirectory;
        // A blank result from the dialog leaves the field's current text untouched, so an existing
        // path survives an empty choice.
        if (StringUtils.isNotBlank(_chosenDirectory =
                Dialogs.chooseDirectory(panel, "Alege directorul pentru fisierele raspuns"))) {
            EcrMainGuiImpl.getAnswerDirField(this.gui).setText(_chosenDirectory);
        }
    }

}
