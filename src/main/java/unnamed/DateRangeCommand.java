/*
 * Builds the payload of command 94: the report type code, then the start and stop dates in
 * dateFormat, each field followed by a tab.
 */
package unnamed;

import java.util.Date;

public final class DateRangeCommand extends Command2 {
    private Date startZ;
    private Date stopZ;
    private ReportType2 type;

    public DateRangeCommand(final Date startZ, final Date stopZ,
	    final ReportType2 type) {
	this.CMD = 94;
	this.startZ = startZ;
	this.stopZ = stopZ;
	this.type = type;
    }

    @Override
    public final byte[] buildData() {
	String s = type.getCod() + "\t";
	s += DateFormats.dateFormat.format(startZ) + "\t";
	s += DateFormats.dateFormat.format(stopZ) + "\t";
	return s.getBytes();
    }
}
