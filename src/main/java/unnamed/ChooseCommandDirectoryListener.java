/*
 * Button handler that opens a folder chooser over the panel and puts the chosen path into the
 * GUI's native directory field.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class ChooseCommandDirectoryListener
        implements ActionListener {

    private JPanel panel;
    /**
     * The field is reached through the static getNativeDirField accessor.
     */
    private EcrMainGuiImpl gui;

    public ChooseCommandDirectoryListener(EcrMainGuiImpl gui, JPanel panel) {
        this.gui = gui;
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        String _chosenDirectory;
        // Only a non-blank choice replaces the native directory field; otherwise it keeps its
        // previous value.
        if (StringUtils.isNotBlank(_chosenDirectory = Dialogs.chooseDirectory(panel, "Alege directorul"))) {
            EcrMainGuiImpl.getNativeDirField(this.gui).setText(_chosenDirectory);
        }
    }

}
