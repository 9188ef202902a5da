/*
 * Two lookup tables that map enum ordinals to fixed case numbers. DownloadPhase INIT, HEADER and
 * DOWNLOAD map to 1 to 3, and sixteen PrinterState constants map to 1 to 16 in the order listed.
 * Each array is as long as its enum, so a constant that is not listed keeps 0. Each assignment has
 * its own try, so a constant missing at run time raises a NoSuchFieldError that is caught, leaving
 * only that slot 0.
 */
package unnamed;

final class StateSwitchMap {
    /**
     * This field has no initializer; the static block assigns it exactly once, after the download
     * table is filled, as a final static field requires.
     */
    static final int[] printerStateOrdinals;
    static final int[] downloadPhaseOrdinals = new int[DownloadPhase.values().length];

    static {
        try {
            // Example: if INIT is the first DownloadPhase constant, downloadPhaseOrdinals[0]
            // becomes 1.
            downloadPhaseOrdinals[DownloadPhase.INIT.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            downloadPhaseOrdinals[DownloadPhase.HEADER.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        try {
            downloadPhaseOrdinals[DownloadPhase.DOWNLOAD.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
        // The array is sized from PrinterState.values() when the class is initialized, so its
        // length matches the enum that is actually loaded.
        printerStateOrdinals = new int[PrinterState.values().length];
        try {
            printerStateOrdinals[PrinterState.MUST_CONNECT.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            printerStateOrdinals[PrinterState.MUST_CLEAN_PIPE.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        try {
            printerStateOrdinals[PrinterState.INITIAL_TESTS.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
        try {
            printerStateOrdinals[PrinterState.RECOVERY.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
        }
        try {
            printerStateOrdinals[PrinterState.SALES_NOTPRINTED.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {
        }
        try {
            printerStateOrdinals[PrinterState.PLATI_NOTPRINTED.ordinal()] = 6;
        } catch (NoSuchFieldError ex) {
        }
        try {
            printerStateOrdinals[PrinterState.READY.ordinal()] = 7;
        } catch (NoSuchFieldError ex) {
        }
        try {
            printerStateOrdinals[PrinterState.CONNECTION_LOST.ordinal()] = 8;
        } catch (NoSuchFieldError ex) {
        }
        try {
            printerStateOrdinals[PrinterState.Z_REPORT_REQUIRED.ordinal()] = 9;
        } catch (NoSuchFieldError ex) {
        }
        try {
            printerStateOrdinals[PrinterState.NO_PAPER.ordinal()] = 10;
        } catch (NoSuchFieldError ex) {
        }
        try {
            printerStateOrdinals[PrinterState.INVALID_FISCAL_MODE.ordinal()] = 11;
        } catch (NoSuchFieldError ex) {
        }
        try {
            printerStateOrdinals[PrinterState.MUST_UNLOCK_MANUALLY.ordinal()] = 12;
        } catch (NoSuchFieldError ex) {
        }
        try {
            printerStateOrdinals[PrinterState.FISCAL_RECEIPT_COULD_NOT_BE_OPENED.ordinal()] = 13;
        } catch (NoSuchFieldError ex) {
        }
        try {
            printerStateOrdinals[PrinterState.SHOW_ERROR_TO_USER_WITH_RETRY.ordinal()] = 14;
        } catch (NoSuchFieldError ex) {
        }
        try {
            printerStateOrdinals[PrinterState.SHOW_ERROR_TO_USER_AND_CANCEL_BON.ordinal()] = 15;
        } catch (NoSuchFieldError ex) {
        }
        try {
            printerStateOrdinals[PrinterState.SYNTAX_ERROR.ordinal()] = 16;
        } catch (NoSuchFieldError ex) {
        }
    }

}
