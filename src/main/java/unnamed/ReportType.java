/*
 * Report kinds, each tied to the single ASCII byte that getId returns for it.
 */
package unnamed;

public enum ReportType
        /*
         * Tipul de raport.
         */ {
    DAILY_Z((byte) '0'),
    DAILY_X((byte) '2'),
    PERIODIC_Z((byte) '8'),
    PERIODIC_X((byte) '9'),
    PRINT_ELECTRONIC_JOURNAL_WHEN_FULL((byte) '5');

    private byte id;

    ReportType(byte id) {
        this.id = id;
    }

    public final byte getId() {
        return this.id;
    }
}
