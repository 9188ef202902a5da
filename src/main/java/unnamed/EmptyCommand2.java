/*
 * Command 99 with an empty payload: buildData returns a zero-length array.
 */
package unnamed;

public final class EmptyCommand2 extends Command2 {
    public EmptyCommand2() {
	this.CMD = 99;
    }

    @Override
    public final byte[] buildData() {
	return new byte[0];
    }
}
