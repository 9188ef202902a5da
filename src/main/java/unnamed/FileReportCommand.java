/*
 * Builds report command 128 for a named file: a fixed 0, then the file name, each ended by a tab.
 * Equality and hash code follow the file name, which must be non-null for them.
 */
package unnamed;

public final class FileReportCommand extends ReportCommand {
    private String filename;

    public FileReportCommand(final String filename) {
	this.CMD = 128;
	this.filename = filename;
    }

    @Override
    public final byte[] buildData() {
	String out = "0" + "\t";
	// A null filename is sent as the text null.
	out += filename + "\t";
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
	final FileReportCommand that = (FileReportCommand) o;
	if (!filename.equals(that.filename))
	    return false;
	return true;
    }

    @Override
    public final int hashCode() {
	int result = super.hashCode();
	result = (31 * result) + filename.hashCode();
	return result;
    }

    public final String getFilename() {
	return filename;
    }
}
