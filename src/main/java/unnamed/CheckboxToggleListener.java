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
        // The resident answer fields follow the answer-in-same-file box: checked disables them,
        // unchecked enables them.
        EcrMainGuiImpl.setAnswerInSameFile(this.gui, EcrMainGuiImpl.getAnswerInSameFileBox(this.gui).isSelected());
    }

}
