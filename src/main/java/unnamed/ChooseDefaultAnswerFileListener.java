/*
 * Lets the user pick the default answer file in a dialog on the given panel, passing the extension
 * list ans,err,txt,inp,bon. The chosen path goes into the GUI's answer file field.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class ChooseDefaultAnswerFileListener
        implements ActionListener {

    private JPanel panel;
    private EcrMainGuiImpl gui;

    public ChooseDefaultAnswerFileListener(EcrMainGuiImpl gui, JPanel panel) {
        this.gui = gui;
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        String _chosenFile;
        // A blank result leaves the field's previous path in place.
        if (StringUtils.isNotBlank(_chosenFile =
                Dialogs.chooseFile(panel, "Alege fisierul de raspuns implicit", "ans,err,txt,inp,bon"))) {
            EcrMainGuiImpl.getAnswerFileField(this.gui).setText(_chosenFile);
        }
    }

}
