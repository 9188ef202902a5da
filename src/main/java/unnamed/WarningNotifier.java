/*
 * Sends each warning text to the GUI's device event log at WARNING level; gui must be set first.
 */
package unnamed;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class WarningNotifier {
    public EcrMainGuiImpl gui;
    public final void showWarning(String message){
        gui.logDeviceEvent(message, MessageLevel2.WARNING);
    }

    public WarningNotifier(EcrMainGuiImpl gui){
        this.gui = gui;
    }
}
