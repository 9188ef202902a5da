/*
 * Tries to open the manual's web address through AppWindow.openUrl. When that returns false, it
 * shows a warning asking the user to open the address by hand.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class OpenManualListener implements ActionListener {

    public final void actionPerformed(ActionEvent e) {
        String manualUrl = "https://docs.example/manual";
        if (!AppWindow.openUrl(manualUrl)) {
            Dialogs.showErrorMessage(AppWindow.window, "Deschideti MANUAL linkul " + manualUrl + " !!! ", MessageKind.WARNING);
        }
    }
}
