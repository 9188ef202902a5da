/*
 * Builds report command 128 for a range of Z numbers: a fixed 0, then the start and end numbers,
 * each ended by a tab. Equality and hash code follow both numbers.
 */
package unnamed;

public final class ZRangeReportCommand extends ReportCommand {
    private int startZ;
    private int endZ;

    public ZRangeReportCommand(final int startZ, final int endZ) {
	this.CMD = 128;
	this.startZ = startZ;
	this.endZ = endZ;
    }

    @Override
    public final byte[] buildData() {
	String out = "0" + "\t";
	out += startZ + "\t" + endZ + "\t";
	return out.getBytes();
    }

    @Override
    public final boolean equals(final Object o) {
	if (this == o)
	    return true;
	if ((o == null) || (getClass() != o.getClass()))
	    return false;
	if (!super.equals(o))
	    return false;
	final ZRangeReportCommand that = (ZRangeReportCommand) o;
	if (endZ != that.endZ)
	    return false;
	if (startZ != that.startZ)
	    return false;
	return true;
    }

    @Override
    public final int hashCode() {
	// Starts from the superclass hash and folds in startZ and then endZ with factor 31, matching
	// the fields compared in equals.
	int result = super.hashCode();
	result = (31 * result) + startZ;
	result = (31 * result) + endZ;
	return result;
    }
}
