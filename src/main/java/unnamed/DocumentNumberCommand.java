/*
 * Builds the payload of command 125: a fixed 3, a document number chosen by type, and the type
 * itself, each ended by a tab.
 */
package unnamed;

public final class DocumentNumberCommand extends Command2 {
    private int nrZ;
    private int nrbon;
    private int type;
    private int nrDocumentTD;

    public DocumentNumberCommand(final int nrZ, final int nrbon,
	    final int type, final int nrDocumentTD) {
	CMD = 125;
	this.nrbon = nrbon;
	this.nrZ = nrZ;
	this.type = type;
	this.nrDocumentTD = nrDocumentTD;
    }

    @Override
    public final byte[] buildData() {
	String resp = "3" + "\t";
	String bonNr = buildNrDoc();
	resp += bonNr + "\t";
	resp += type + "\t";
	return resp.getBytes();
    }

    /**
     * For type 1 the number is the Z number followed by the receipt number, padded with '0' to
     * four characters by padString; every other type sends nrDocumentTD alone.
     */
    private String buildNrDoc() {
	switch (type) {
	case 1:
	    return nrZ
		    + CommonUtils.padString(4, nrbon + "", Character.valueOf('0'),
			    true);
	}
	return nrDocumentTD + "";
    }
}
