package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class CheckboxToggleListener
        implements ActionListener {

    private EcrMainGuiImpl gui;

    public CheckboxToggleListener(EcrMainGuiImpl gui) {
        this.gui = gui;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Resident mode follows the answer-in-same-file box: checked turns it on, unchecked turns
        // it off.
        EcrMainGuiImpl.setResidentMode(this.gui, EcrMainGuiImpl.getAnswerInSameFileBox(this.gui).isSelected());
    }

}
