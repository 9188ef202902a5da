/*
 * Sends command 128 with the fixed payload 1 and a tab, the same bytes as ReadyCommand.
 */
package unnamed;

public final class ResetCommand extends Command2 {
    public ResetCommand() {
	this.CMD = 128;
    }

    @Override
    public final byte[] buildData() {
	return "1\t".getBytes();
    }
}
