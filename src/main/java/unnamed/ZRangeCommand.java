/*
 * Builds command 95: the report type code, then the first and last Z numbers, each ended by a tab.
 * A null type throws NullPointerException in buildData.
 */
package unnamed;

public final class ZRangeCommand extends Command2 {
    private int startZ;
    private int stopZ;
    private ReportType2 type;

    public ZRangeCommand(final int startZ, final int stopZ,
	    final ReportType2 type) {
	this.CMD = 95;
	this.startZ = startZ;
	this.stopZ = stopZ;
	this.type = type;
    }

    @Override
    public final byte[] buildData() {
	String s = type.getCod() + "\t";
	s += startZ + "\t" + stopZ + "\t";
	return s.getBytes();
    }
}
