/*
 * Report request whose type defaults to DAILY_Z when none or null is given.
 */
package unnamed;

public final class Report extends UniqueEntity {
    private ReportType type;

    public Report(ReportType type) {
        this.type = type == null ? ReportType.DAILY_Z : type;
    }

    public Report() {
        this(null);
    }

    public final ReportType getType() {
        return this.type;
    }

}
