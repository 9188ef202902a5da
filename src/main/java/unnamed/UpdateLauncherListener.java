/*
 * After the user confirms, starts the exit timer and launches the update program from the
 * application directory. That is update.exe on Windows and the update.sh shell script on any other
 * detected system.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class UpdateLauncherListener implements ActionListener {

    private Component parent;

    public UpdateLauncherListener(Component parent) {
        this.parent = parent;
    }

    public final void actionPerformed(ActionEvent e) {
        if (Dialogs.askYesNo(parent, "Doriti sa lansati programul de update ? (fiscalWire se va inchide)", MessageKind.QUESTION)) {
            switch (CommonUtils.detectOperatingSystem()) {
                case WINDOWS:
                    // In both branches the exit timer starts before the launch, matching the
                    // dialog's warning that the program will close.
                    CommonUtils.startExitTimer();
                    ArgParser.execute("update.exe", FileUtils2.getAppDir());
                    return;
                default:
                    CommonUtils.startExitTimer();
                    ArgParser.execute("sh update.sh", FileUtils2.getAppDir());
            }
        }
    }
}
