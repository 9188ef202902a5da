/*
 * Routes info text to gui as a status line, while errors and warnings pass through show to
 * guiFallback's device event log.
 */
package unnamed;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public final class MessageDispatcher {
    public EcrMainGuiImpl gui;
    private EcrMainGuiImpl guiFallback;
    public final void info(String message){
        gui.logStatus(message, MessageKind.INFO);
    }

    public final void error(String message){
        show(message, MessageLevel2.ERROR);
    }

    public final void warning(String message){
        show(message, MessageLevel2.WARNING);
    }

    public final void show(String message, MessageLevel2 level){
        guiFallback.logDeviceEvent(message, level);
    }

    /**
     * Aborts the shared driver, then blocks the caller for 20000 ms (20 seconds); an interrupt
     * ends the wait early and is swallowed.
     */
    public static void waitAndClose() {
        AppState.getInstance().driver.abort();
        try {
            Thread.sleep(20000L);
        } catch(InterruptedException e){}
    }

    public MessageDispatcher(EcrMainGuiImpl gui, EcrMainGuiImpl guiFallback){
        this.gui = gui;
        this.guiFallback = guiFallback;
    }
}
