/*
 * Builds command 125 with a fixed 13 and the Z number written twice, each ended by a tab; for
 * example, 42 gives 13, 42, 42.
 */
package unnamed;

public final class ZNumberCommand extends Command2 {
    private int nrZ;

    public ZNumberCommand(final int nrZ) {
	CMD = 125;
	this.nrZ = nrZ;
    }

    @Override
    public final byte[] buildData() {
	String resp = "13" + "\t";
	resp += nrZ + "\t";
	resp += nrZ + "\t";
	return resp.getBytes();
    }
}
