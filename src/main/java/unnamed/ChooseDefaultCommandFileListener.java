/*
 * Lets the user pick the default command file in a dialog on the given panel, passing the
 * extension list inp,bon,txt. The chosen path is copied into the GUI's command file field.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class ChooseDefaultCommandFileListener
        implements ActionListener {

    private JPanel panel;
    private EcrMainGuiImpl gui;

    public ChooseDefaultCommandFileListener(EcrMainGuiImpl gui, JPanel panel) {
        this.gui = gui;
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        String _chosenFile;
        // A blank result keeps whatever path the field already holds.
        if (StringUtils.isNotBlank(_chosenFile = Dialogs.chooseFile(panel, "Alege fisierul de comanda implicit", "inp,bon,txt"))) {
            EcrMainGuiImpl.getCmdFileField(this.gui).setText(_chosenFile);
        }
    }

}
