package unnamed;

import java.util.Vector;

/**
 * exception thrown in case of fiscal printing state error
 */
public final class PrinterStateException extends Exception {

    private PrinterState newState;

    /**
     * the PrinterStateException will store the not-printed commands
     */
    private Vector<Command2> notPrintedCommands = new Vector<Command2>();

    /**
     * Carries the state to switch to. Callers can attach the commands that were not printed.
     */
    public PrinterStateException(PrinterState newState) {
        this.newState = newState;
    }

    public final PrinterState getNewState() {
        return newState;
    }

    public final void addNotPrintedCommand(Command2 cmd) {
        notPrintedCommands.add(cmd);
    }

    /**
     * Returns the live vector rather than a copy.
     */
    public final Vector<Command2> getNotPrintedCommands() {
        return notPrintedCommands;
    }

    public final void setNewState(PrinterState newState) {
        this.newState = newState;
    }
}
