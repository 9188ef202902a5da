/*
 * Reports whether a receipt job holds any FileReportCommand, ReadyCommand or ResetCommand;
 * ReceiptQueue.cleanupSpecificBons uses it to pick jobs to purge.
 */
package unnamed;

/**
 * filters bons for the recovery queue
 */
public final class BonFilter {

    public static boolean containsSpecialCommand(Object bon) {
        // Anything that is not a ReceiptJob throws ClassCastException here, and a job with no
        // commands gives false.
        ReceiptJob job = (ReceiptJob) bon;
        for (FiscalCommand2 cmd : job.getBonVector()) {
            if (cmd instanceof FileReportCommand) {
                return true;
            } else if (cmd instanceof ReadyCommand) {
                return true;
            } else if (cmd instanceof ResetCommand) {
                return true;
            }
        }
        return false;
    }

}
